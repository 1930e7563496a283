package com.calnolio.http.duplex._message._producer;

import com.calnolio.http.duplex._message.MessageType;
import com.calnolio.http.duplex._message.Packet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

final class ConfirmationTracker {

    ConfirmationTracker(PacketSender resender) {
        this.resender = resender;
        this.thread = new Thread(this::run, "PacketConfirmationThread");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Confirm that the given {@code confirmation} {@link Packet} confirms some previously tracked {@link Packet}.
     *
     * @param confirmation The {@link Packet} that confirmed the others {@link Packet}
     */
    void confirm(@NotNull Packet confirmation) {
        // Only confirmation packets may be passed; the check runs only with assertions enabled.
        assert confirmation.getMessageType() == MessageType.CONFIRMATION;
        String confirmationKey = key(confirmation);
        // Confirmation keys match the key of the tracked packet, so removal ends tracking; a
        // duplicate or unknown confirmation finds nothing and records no sample.
        PendingPacket pendingPacket = pending.remove(confirmationKey);
        if (pendingPacket != null)
            stats.record(pendingPacket);
    }

    /**
     * Keep track of the given {@code packet}, so it can be resend if no confirmation was received in time.
     *
     * @param packet The {@link Packet} to track
     */
    void track(@NotNull Packet packet) {
        // Confirmations are never tracked, so confirmations themselves are never resent.
        if (packet.getMessageType() == MessageType.CONFIRMATION)
            return;
        String key = key(packet);
        // A packet already pending keeps its original send time; tracking it again does not reset
        // the clock.
        pending.computeIfAbsent(key, k -> new PendingPacket(packet));
    }

    /**
     * Make the {@link ConfirmationTracker} forget about the given {@code packet}.<br/>
     * This simply means that the {@code packet} will not be tracked anymore.
     *
     * @param packet The {@link Packet} that should be forgotten
     */
    void forget(@NotNull Packet packet) {
        pending.remove(key(packet));
    }

    /**
     * Stop the underlying {@link Thread}.<br/>
     * This {@link ConfirmationTracker} can no longer be used after this method was called.
     */
    void stop() {
        running = false;
        thread.interrupt();
    }

    /**
     * Return the current timeout.<br/>
     * This is also the time the internal {@link Thread} will sleep between collecting expired packages.
     *
     * @return The timeout in millis
     */
    long timeout() {
        return stats.timeout();
    }

    private final Map<String, PendingPacket> pending = new ConcurrentHashMap<>();
    private final PacketSender resender;
    private final Set<String> expiredIds = new HashSet<>();
    private final Thread thread;
    private final RoundTripStats stats = new RoundTripStats();
    private boolean running = true;

    /**
     * Two-pass expiry: keys seen pending at the end of one sleep are resent after the next, so a
     * packet waits between one and two timeouts before resending.
     */
    private void run() {
        while (running) {
            try {
                // The sleep length follows the current timeout, so a rising timeout also slows the
                // resend cycle.
                Thread.sleep(stats.timeout());
            } catch (InterruptedException e) {
                running = false;
            }
            // After an interrupt, one last resend pass still runs before the loop exits.
            resendExpired();
            expiredIds.clear();
            expiredIds.addAll(pending.keySet());
        }
    }

    private void resendExpired() {
        for (String key : expiredIds) {
            PendingPacket pendingPacket = pending.get(key);
            if (pendingPacket != null) {
                resender.enqueue(pendingPacket.packet);
                // A resent packet stays pending, and its growing age since first send feeds the
                // average, which can push the timeout up.
                stats.record(pendingPacket);
            }
        }
    }

    /**
     * Statistics about round-trip times for re-sending {@link Packet}s.
     */
    private static final class RoundTripStats {

        /**
         * Return the timeout that should be used
         *
         * @return The timeout in milliseconds
         */
        private long timeout() {
            return timeoutMillis;
        }

        /**
         * Record round-trip statistics for the given {@link PendingPacket}
         *
         * @param pendingPacket The pending packet to take the round-trip time from
         */
        private void record(PendingPacket pendingPacket) {
            trim();
            long now = System.currentTimeMillis();
            long actualDuration = (now - pendingPacket.sentAt);
            lock.writeLock().lock();
            // Updates happen under the write lock, so parallel records and trim exclude each other.
            try { // multiple thread calls this method in parallel
                samples++;
                totalDelay += actualDuration;
                long average = totalDelay / samples;
                if (timeoutMillis < average)
                    timeoutMillis = average * 2;
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Trim the total delay and number of samples, keeping the current average
         */
        private void trim() {
            if (samples > MAX_SAMPLES) {
                lock.writeLock().lock();
                try {
                    // Example: 1001 samples totalling 50050 ms (average 50) become 100 samples
                    // totalling 5000, keeping the average but giving new samples ten times more
                    // weight.
                    totalDelay = (totalDelay / samples) * TRIMMED_SAMPLES;
                    samples = TRIMMED_SAMPLES;
                } finally {
                    lock.writeLock().unlock();
                }
            }
        }

        /**
         * The current timeout; raised to twice the average round-trip whenever that average exceeds it.
         */
        private long timeoutMillis = INITIAL_TIMEOUT_MILLIS;
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        private long totalDelay;
        private int samples;
        /**
         * Number of samples above which the statistics get trimmed.
         */
        private static final int MAX_SAMPLES = 1000;
        /**
         * The timeout in milliseconds used before any round-trip was recorded.
         */
        private static final long INITIAL_TIMEOUT_MILLIS = 1000;
        /**
         * Number of samples kept after trimming.
         */
        private static final int TRIMMED_SAMPLES = 100;
    }

    /**
     * Keeps track of {@link Packet}s.
     */
    private static final class PendingPacket {

        private PendingPacket(Packet packet) {
            this.packet = packet;
        }

        private final long sentAt = System.currentTimeMillis();
        private final Packet packet;

    }

    @NotNull
    private static String key(@NotNull Packet packet) {
        // The key combines message id and packet id, so equal ids in different messages don't
        // collide.
        return packet.getMessageId() + "|" + packet.getPacketId();
    }

}
