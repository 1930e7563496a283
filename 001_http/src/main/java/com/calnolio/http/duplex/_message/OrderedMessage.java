package com.calnolio.http.duplex._message;

import com.calnolio.http.duplex.MessageReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A helper class for messages whose packets are appended in packet ID order.
 */
abstract class OrderedMessage implements Message {
	/**
	 * Contains added packets that have an ID greater than
	 * {@link #nextPacketId}.
	 */
	private Map<Long, Packet> pendingPackets;
	
	/** The expected next packet ID. */
	private long nextPacketId;
	
	/** The ID of the last packet of the message. */
	private long lastPacketId;
	
	/**
	 * Creates a new {@link OrderedMessage}.
	 */
	OrderedMessage() {
		nextPacketId = 0;
		lastPacketId = -1;
	}
	
	@Override
	public final void append(@NotNull Packet packet) throws IOException {
		long packetId = packet.getPacketId();
		// The last packet can arrive before earlier ones, so its ID is recorded on arrival, not
		// when it is appended.
		if (packet.isLastPacket()) {
			lastPacketId = packetId;
		}
		// IDs below nextPacketId are duplicates and are dropped; a repeated buffered ID replaces
		// the earlier copy.
		if (packetId == nextPacketId) {
			// Advanced before appending, so a packet whose append throws counts as consumed and is
			// not retried.
			++nextPacketId;
			appendNextPacket(packet);
			drainPendingPackets();
		} else if (packetId > nextPacketId) {
			bufferPacket(packet);
		}
	}
	
	@Override
	public boolean isComplete() {
		// Example: lastPacketId 2 completes once nextPacketId reaches 3, after packets 0, 1 and 2.
		// Until a last packet arrives, lastPacketId stays -1.
		return (lastPacketId >= 0 && nextPacketId > lastPacketId);
	}
	
	@Override
	public void fireMessageCreated(@NotNull MessageReceiver receiver) {
	}
	
	/**
	 * Called when {@link #append(Packet)} has been called with a packet ID that
	 * is equal to the expected next packet ID.
	 * 
	 * @param packet the packet object
	 * @throws IOException if the packet could not be appended
	 */
	abstract void appendNextPacket(@NotNull Packet packet) throws IOException;
	
	/**
	 * Inserts a packet into the pendingPackets buffer.
	 * Called when a packet has been received before the packet
	 * with id nextPacketId.
	 * @param packet the packet that was received
	 */
	private void bufferPacket(@NotNull Packet packet) {
		if (pendingPackets == null) {
			pendingPackets = new HashMap<>();
		}
		pendingPackets.put(packet.getPacketId(), packet);
	}
	
	private void drainPendingPackets() throws IOException {
		if (pendingPackets != null) {
			while (true) {
				// Appends buffered successors one by one and stops at the first gap.
				Packet packet = pendingPackets.remove(nextPacketId);
				if (packet != null) {
					++nextPacketId;
					appendNextPacket(packet);
					continue;
				}
				break;
			}
		}
	}
}
