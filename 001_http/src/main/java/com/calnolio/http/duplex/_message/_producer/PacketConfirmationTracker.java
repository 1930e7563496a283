/*
 * Tracks sent packets until the peer confirms them, and re-queues unconfirmed ones on a timer
 * derived from measured round trips. PacketSender calls trackOutgoing just before each send.
 * confirm removes the entry and feeds its round-trip time into the estimator. A daemon monitor
 * thread sleeps for the current timeout, then resends every packet that was already pending at the
 * previous wake-up and is still pending now, then snapshots the pending keys for the next round.
 */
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

final class PacketConfirmationTracker {

    private final PacketSender packetSender;
    private final RoundTripEstimator rttEstimator;
    /**
     * Keyed by keyOf. A confirmation carries the same message and packet ids as the packet it
     * confirms, so both map to one key.
     */
    private final Map<String, PendingPacket> pendingPackets;
    private final Thread confirmationThread;
    /**
     * Only the monitor thread touches this set, so it needs no lock; it holds the keys seen at the
     * previous wake-up.
     */
    private final Set<String> pendingSnapshot;
    private boolean running = true;

    PacketConfirmationTracker(PacketSender packetSender) {
        this.packetSender = packetSender;
        this.pendingPackets = new ConcurrentHashMap<>();
        this.pendingSnapshot = new HashSet<>();
        this.rttEstimator = new RoundTripEstimator();
        this.confirmationThread = new Thread(this::runMonitor, "PacketConfirmationThread");
        this.confirmationThread.setDaemon(true);
        confirmationThread.start();
    }

    void confirm(@NotNull Packet packet) {
        assert packet.getMessageType() == MessageType.CONFIRMATION;
        String key = keyOf(packet);
        // The remove decides the outcome: a duplicate or late confirmation finds nothing and
        // records no sample.
        PendingPacket pending = pendingPackets.remove(key);
        if (pending != null) {
            rttEstimator.recordRoundTrip(pending);
        }
    }

    void trackOutgoing(@NotNull Packet packet) {
        if (packet.getMessageType() != MessageType.CONFIRMATION) {
            String key = keyOf(packet);
            // computeIfAbsent keeps the first entry, so a resent packet keeps its original send
            // time and the next round trip is measured from that first send.
            pendingPackets.computeIfAbsent(key, k -> new PendingPacket(packet));
        }
    }

    void cancelTracking(@NotNull Packet packet) {
        String key = keyOf(packet);
        pendingPackets.remove(key);
    }

    void stop() {
        running = false;
        // Interrupting wakes the sleep, and the loop then ends after one final resend pass.
        confirmationThread.interrupt();
    }

    long getConfirmationTimeout() {
        return rttEstimator.timeoutMs;
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void runMonitor() {
        while (running) {
            try {
                Thread.sleep(rttEstimator.getTimeout());
            } catch (InterruptedException ignored) {
                running = false;
            }
            // A packet is resent only if it was in the snapshot taken one sleep earlier, so it
            // waits between one and two timeouts. For example, a packet tracked just after a
            // snapshot is first resent two wake-ups later.
            resendExpired();
            pendingSnapshot.clear();
            pendingSnapshot.addAll(pendingPackets.keySet());
        }
    }

    private void resendExpired() {
        for (String key : pendingSnapshot) {
            PendingPacket pending = pendingPackets.get(key);
            if (pending != null) {
                // Enqueue resend at the end of the queue
                packetSender.enqueue(pending.packet);
                // The time elapsed since the first send is also recorded as a sample here, so
                // packets that stay unconfirmed push the mean, and possibly the timeout, upward.
                rttEstimator.recordRoundTrip(pending);
            }
        }
    }

    @NotNull
    private static String keyOf(@NotNull Packet packet) {
        // Message 7, packet 2 gives "7|2".
        return packet.getMessageId() + "|" + packet.getPacketId();
    }


    ///////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private static final class RoundTripEstimator {

        /**
         * The timeout starts at one second and is never lowered; it only rises when the running
         * mean exceeds it.
         */
        private static final long INITIAL_TIMEOUT_MS = 1000;
        private static final int RESET_THRESHOLD = 1000;
        private static final int RESET_SAMPLE_COUNT = 100;

        private long totalRoundTripMs;
        private int sampleCount;
        private long timeoutMs = INITIAL_TIMEOUT_MS;
        private final ReadWriteLock lock = new ReentrantReadWriteLock();

        private long getTimeout() {
            return timeoutMs;
        }

        private void recordRoundTrip(PendingPacket pending) {
            decayHistory();
            // Calculate round trip time
            long millis = System.currentTimeMillis() - pending.sentAtMillis;
            lock.writeLock().lock();
            try {
                sampleCount++;
                totalRoundTripMs += millis;
                long mean = totalRoundTripMs / sampleCount;
                // Example: with timeout 1000 and samples 800 then 2200, the mean becomes 1500,
                // which exceeds 1000, so the timeout becomes 3000.
                if (timeoutMs < mean) {
                    // Raise timeout to twice the mean
                    timeoutMs = 2 * mean;
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Keeps the history decaying in order to model compensation of changing conditions over time.
         */
        private void decayHistory() {
            // Past 1000 samples, the history shrinks to 100 samples at the same mean, so later
            // samples weigh more. For example, 1001 samples totalling 500500 become 100 samples
            // totalling 50000.
            if (sampleCount > RESET_THRESHOLD) {
                lock.writeLock().lock();
                try {
                    totalRoundTripMs = RESET_SAMPLE_COUNT * (totalRoundTripMs / sampleCount);
                    sampleCount = RESET_SAMPLE_COUNT;
                } finally {
                    lock.writeLock().unlock();
                }
            }
        }

    }

    private static final class PendingPacket {

        private final long sentAtMillis;
        private final Packet packet;

        private PendingPacket(Packet packet) {
            // Stamped when tracking starts, which is just before the first send.
            this.sentAtMillis = System.currentTimeMillis();
            this.packet = packet;
        }

    }

}
