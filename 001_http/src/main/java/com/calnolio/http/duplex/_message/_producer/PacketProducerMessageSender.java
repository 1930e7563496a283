/*
 * Splits outgoing messages into packets of at most maxPacketSize bytes and hands them to a
 * PacketSender for transmission and confirmation. Each send call reserves a message id on the
 * caller's thread and then fragments on the executor, so ids follow call order while fragmenting
 * runs concurrently. For messages with an ordering key, every packet but the last goes straight to
 * the sender queue. The last packets wait in a per-key InOrderBuffer and are released in
 * reserved-id order. Connection events and statistics are passed through to the PacketSender.
 */
package com.calnolio.http.duplex._message._producer;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.http.duplex.MessageSenderConfiguration;
import com.calnolio.http.duplex._message.AbstractMessageSender;
import com.calnolio.http.duplex._message.MessageType;
import com.calnolio.http.duplex._message.Packet;
import com.calnolio.http.websocket.WWebSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Duplicates")
public final class PacketProducerMessageSender extends AbstractMessageSender {

    private final ExecutorService executor;
    private final PacketSender packetSender;

    /**
     * In-order buffers by ordering key. Access to the whole map is guarded by synchronizing on the map,
     * so a buffer is only removed once it has been drained.
     */
    private final Map<String, InOrderBuffer> orderedBuffers = new HashMap<>();
    /**
     * Ids start at 0 and rise by one per message, shared across all ordering keys.
     */
    private final AtomicLong messageIdCounter = new AtomicLong(0);

    /**
     * Upper bound on payload bytes per packet; sendStream also uses it as its read buffer size.
     */
    private final int maxPacketSize;

    public PacketProducerMessageSender(@NotNull MessageSenderConfiguration configuration) {
        super();
        this.packetSender = new PacketSender(configuration.getExceptionHandler());
        this.executor = configuration.createExecutorService();
        this.maxPacketSize = configuration.getMaxPacketSize();
    }


    ///////////////////////////////////////////////////////////////////////////
    // M2W: PUBLIC MESSAGE SENDER METHODS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void sendMessage(@NotNull RByteTunnel stream) {
        // Reserved before the task is queued, so the id reflects call order even if executor tasks
        // run out of order.
        long messageId = reserveMessageId(null);
        executor.execute(() -> sendStream(stream, messageId));
    }

    @Override
    public void sendMessage(@NotNull byte[] byteArray) {
        long messageId = reserveMessageId(null);
        executor.execute(() -> sendFragments(byteArray, MessageType.BYTE_ARRAY, null, messageId));
    }

    @Override
    public void sendMessageInOrder(@NotNull byte[] byteArray, @NotNull String orderBy) {
        long messageId = reserveMessageId(orderBy);
        executor.execute(() -> sendFragments(byteArray, MessageType.BYTE_ARRAY, orderBy, messageId));
    }

    @Override
    public void sendMessage(@NotNull Beamable beamable) {
        long messageId = reserveMessageId(null);
        executor.execute(() -> {
            // Serialization runs on the executor, not the caller's thread, in binary form with
            // transporter version 9.
            byte[] byteArray = Scotty.beam(TransporterSettings.Version.V9,
                    TransporterSettings.Encoding.BINARY, beamable);
            sendFragments(byteArray, MessageType.BEAMABLE, null, messageId);
        });
    }

    @Override
    public void sendMessageInOrder(@NotNull Beamable beamable, @NotNull String orderBy) {
        long messageId = reserveMessageId(orderBy);
        executor.execute(() -> {
            byte[] byteArray = Scotty.beam(TransporterSettings.Version.V9,
                    TransporterSettings.Encoding.BINARY, beamable);
            sendFragments(byteArray, MessageType.BEAMABLE, orderBy, messageId);
        });
    }

    @Override
    public void destroy() {
        // shutdown accepts no new tasks but still runs those already submitted; stopping the
        // sender then interrupts its threads.
        executor.shutdown();
        packetSender.stop();
    }


    ///////////////////////////////////////////////////////////////////////////
    // W2M: PUBLIC MESSAGE RECEIVER METHODS
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void webSocketConnected(@NotNull WWebSocket webSocket) {
        packetSender.setWebSocket(webSocket);
    }

    @Override
    public void webSocketDisconnected() {
        packetSender.clearWebSocket();
    }

    @Override
    public void confirmationReceived(@NotNull Packet confirmation) {
        assert confirmation.getMessageType() == MessageType.CONFIRMATION;
        this.packetSender.confirmReceived(confirmation);
    }

    @Override
    public void sendConfirmation(@NotNull Packet packet) {
        packetSender.queueConfirmation(packet);
    }

    @Override
    public void closeConnection() {
        packetSender.closeWebSocket();
    }

    @Override
    public int getPendingPacketCount() {
        // Counts packets still waiting in the send queue, confirmations included, not packets
        // awaiting confirmation.
        return packetSender.getPendingCount();
    }

    @Nullable
    @Override
    public String getWebSocketClassName() {
        return packetSender.getWebSocketClassName();
    }

    @Override
    public long getTransferredPacketCount() {
        return packetSender.getSentCount();
    }

    @Override
    public long getPacketConfirmationTimeout() {
        return packetSender.getConfirmationTimeout();
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE SENDING METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void sendFragments(byte[] byteArray, @NotNull MessageType type,
                               @Nullable String orderBy, long messageId) {

        int lengthLeft;
        int bytePosition = 0;
        long partNumber = 0;
        ByteBuffer fullBuffer = ByteBuffer.wrap(byteArray);

        // An empty array still sends one empty last packet, so the message arrives and its
        // ordering key moves on.
        while ((lengthLeft = byteArray.length - bytePosition) > 0 || partNumber == 0) {

            // Example with maxPacketSize 1000 and 2500 bytes: packets 0 and 1 carry 1000 bytes
            // each, and packet 2 carries 500 and is marked last.
            int length = Math.min(lengthLeft, maxPacketSize);

            // slice starts at fullBuffer's current position, which the previous iteration
            // advanced. The limit trims it to this part's length, and the part shares the array
            // without copying.
            ByteBuffer part = fullBuffer.slice();
            part.limit(length);
            bytePosition += length;
            fullBuffer.position(bytePosition);

            try {
                long packetId = partNumber++;
                // A packet is last exactly when its bytes reach the end of the array; for an empty
                // array that holds on the first packet.
                dispatchPacket(orderBy, new Packet(messageId, type, packetId,
                        bytePosition == byteArray.length, IByteList.ofRemaining(RamTunnels.wrap(part))));
            } catch (IOException e) {
                // This should never happen because we created the stream within this method
                throw new RuntimeException(e);
            }
        }
    }

    private void sendStream(@NotNull RByteTunnel stream, long messageId) {
        boolean hasData = true;
        long partNumber = 0;
        while (hasData) {
            try {
                byte[] byteArray = new byte[maxPacketSize];
                ByteBuffer part = ByteBuffer.wrap(byteArray);
                // A single read may fill only part of the buffer; length counts just what this
                // read delivered.
                stream.read(part);

                int length = maxPacketSize - part.remaining();
                // The loop ends after the first read that delivers no bytes, and that empty packet
                // is the one marked last, so every stream message ends with an empty packet.
                hasData = (length > 0);

                long packetId = partNumber++;
                // Stream messages have no ordering key, so every packet goes straight to the
                // sender queue.
                dispatchPacket(null, new Packet(messageId, MessageType.BYTE_TUNNEL,
                        packetId, length == 0, IByteList.of(compact(byteArray, length))));

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void dispatchPacket(@Nullable String orderBy, @NotNull Packet packet) {
        // Earlier packets of an ordered message are queued at once; only the last one waits, so
        // the last packets of one key reach the queue in reserved-id order.
        if ((orderBy != null) && packet.isLastPacket()) {
            // Only buffer in order now as message is sent
            bufferInOrder(orderBy, packet);
        } else {
            // Message has already been assigned a rank, so order is automatically granted when buffered
            packetSender.enqueue(packet);
        }
    }

    private void bufferInOrder(@NotNull String orderBy, @NotNull Packet packet) {
        synchronized (orderedBuffers) {
            InOrderBuffer buf = orderedBuffers.get(orderBy);
            // reserveMessageId registered this id under the key before the task started, and a
            // buffer is removed only once all its reserved ids have been flushed, so it should be
            // present here.
            assert (buf != null) : "Message was not introduced";
            buf.bufferPacket(packet);
            buf.flush();
            // Removing a drained buffer keeps the map from growing; a later reservation for the
            // same key creates a fresh one.
            if (buf.isDrained()) {
                orderedBuffers.remove(orderBy);
            }
        }
    }

    private long reserveMessageId(@Nullable String orderBy) {
        long messageId = messageIdCounter.getAndIncrement();
        if (orderBy != null) {
            synchronized (orderedBuffers) {
                // Registration happens under the map lock before the send task exists, so
                // bufferInOrder cannot run for this id first.
                orderedBuffers.computeIfAbsent(orderBy, o -> new InOrderBuffer()).enqueueId(messageId);
            }
        }
        return messageId;
    }


    ///////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Makes sure that the last packets of ordered messages are queued in the order their message ids were reserved.
     */
    private final class InOrderBuffer {

        private final LinkedList<Long> pendingIds;
        private final HashMap<Long, Packet> packetsById;

        private InOrderBuffer() {
            this.pendingIds = new LinkedList<>();
            this.packetsById = new HashMap<>();
        }

        private void bufferPacket(@NotNull Packet packet) {
            packetsById.put(packet.getMessageId(), packet);
        }

        private void enqueueId(long id) {
            pendingIds.add(id);
        }

        private void flush() {
            Long pendingId = pendingIds.peekFirst();
            // With ids 5 and 6 reserved, a last packet for 6 that arrives first is stored while 5
            // is at the head, so nothing is released. When the packet for 5 arrives, flush sends
            // 5, recurses, and sends 6. On an empty list, peekFirst gives null and the lookup
            // finds nothing, which ends the recursion.
            Packet packet = packetsById.remove(pendingId);
            if (packet != null) {
                pendingIds.removeFirst();
                // Dispatching with a null key puts the packet straight onto the sender queue
                // instead of back into a buffer.
                dispatchPacket(null, packet);
                flush();
            }
        }

        private boolean isDrained() {
            return pendingIds.isEmpty();
        }

    }

}
