/*
 * Tracks sent packets until their confirmation arrives, keyed by message id and packet id, and
 * resends unconfirmed ones from a daemon thread. confirm removes an entry and feeds its age to the
 * RttEstimator, whose timeout sets both the sleep between resend rounds and what getTimeout
 * reports. Each round resends only keys already pending at the end of the previous round, so a
 * packet waits at least one full timeout before its first resend.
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

final class ConfirmationTracker {
	private final Map<String, PendingPacket> pending = new ConcurrentHashMap<>();
	/**
	 * Read and written only on the confirmation thread.
	 */
	private final Set<String> snapshotIds = new HashSet<>();
	private final RttEstimator estimator = new RttEstimator();
	private final PacketProducer producer;
	private final Thread confirmationThread;
	private boolean running = true;

	ConfirmationTracker(PacketProducer producer) {
		this.producer = producer;
		this.confirmationThread = new Thread(this::confirmationLoop, "PacketConfirmationThread");
		confirmationThread.setDaemon(true);
		confirmationThread.start();
	}
	
	void confirm(@NotNull Packet confirmation) {
		assert confirmation.getMessageType() == MessageType.CONFIRMATION;
		PendingPacket pendingPacket = pending.remove(keyOf(confirmation));
		if (pendingPacket != null) {
			estimator.record(pendingPacket);
		}
	}

	void track(@NotNull Packet packet) {
		if (packet.getMessageType() != MessageType.CONFIRMATION) { // Don't track confirmations
			// computeIfAbsent keeps the first packet and its creation time when the same message and
			// packet ids are tracked again.
			pending.computeIfAbsent(keyOf(packet), k -> new PendingPacket(packet));
		}
	}

	/**
	 * Removes the entry without an RTT sample, so it is never resent.
	 */
	void discard(@NotNull Packet packet) {
		pending.remove(keyOf(packet));
	}

	void stop() {
		running = false;
		confirmationThread.interrupt();
	}

	long getTimeout() {
		return estimator.getTimeout();
	}

	/**
	 * After an interrupt the loop still runs one resend pass before it exits.
	 */
	private void confirmationLoop() {
		while (running) {
			try {
				Thread.sleep(estimator.getTimeout());
			} catch (InterruptedException e) {
				running = false;
			}
			resendExpired();
			// Update to snapshot the keys which should be present in pending
			snapshotIds.clear();
			snapshotIds.addAll(pending.keySet());
		}
	}

	private void resendExpired() {
		for (String key : snapshotIds) {
			PendingPacket snapshot = pending.get(key);
			if (snapshot != null) {
				producer.send(snapshot.packet);
				// The sample uses the first tracking time, so each resend adds an elapsed time
				// that grows with every round.
				estimator.record(snapshot);
			}
		}
	}

	private static @NotNull String keyOf(@NotNull Packet packet) {
		// Example: message id 7 with packet id 3 gives the key "7|3".
		return packet.getMessageId()+"|"+packet.getPacketId();
	}

	private static final class PendingPacket {
		private final long createdAt = System.currentTimeMillis();
		private final Packet packet;

		private PendingPacket(Packet packet) {
			this.packet = packet;
		}
	}

	private static final class RttEstimator {
		private static final long DEFAULT_TIMEOUT_MS = 1000L;
		private static final int MAX_SAMPLES = 1000;
		private static final int RESET_SAMPLES = 100;
		private final ReadWriteLock lock = new ReentrantReadWriteLock();
		private int sampleCount;
		private long totalTimeMs;
		private long timeout = DEFAULT_TIMEOUT_MS;

		private long getTimeout() {
			return timeout;
		}

		private void record(PendingPacket pendingPacket) {
			decayRtt();
			long elapsed = System.currentTimeMillis() - pendingPacket.createdAt;
			lock.writeLock().lock();
			try {
				sampleCount++;
				totalTimeMs += elapsed;
				long avgResponseTime = totalTimeMs / sampleCount;
				// grow the timeout to twice the average response time once the average exceeds it
				boolean isTooSlow = this.timeout < avgResponseTime;
				// Example: starting at 1000 ms, samples of 200 and 3000 ms average 1600, so the
				// timeout becomes 3200; it never shrinks.
				if (isTooSlow) this.timeout = avgResponseTime * 2;
			} finally {
				lock.writeLock().unlock();
			}
		}

		private void decayRtt() {
			// Past 1000 samples the totals shrink to 100 samples with the same average, so newer
			// samples weigh more; e.g. 1001 samples totaling 500500 ms become 100 totaling 50000
			// ms.
			if (sampleCount > MAX_SAMPLES) {
				lock.writeLock().lock();
				try {
					long avg = totalTimeMs / sampleCount;
					totalTimeMs = avg*RESET_SAMPLES;
					sampleCount = RESET_SAMPLES;
				} finally {
					lock.writeLock().unlock();
				}
			}
		}
	}
}
