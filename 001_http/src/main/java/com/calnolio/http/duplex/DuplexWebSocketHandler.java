/*
 * Adapts one duplex connection to web socket callbacks: connect and disconnect first update the
 * packet message sender, then the owning DuplexConnection's lifecycle. Binary frames are parsed
 * into packets; confirmations go back to the sender, while every other packet is confirmed and
 * appended to a message keyed by its id. A complete message is reported to the connection and
 * dropped from the map. Duplicate message ids are filtered by tracking the next expected id plus
 * ids that arrived early.
 */
package com.calnolio.http.duplex;

import com.calnolio.http.duplex._message.AbstractMessageSender;
import com.calnolio.http.duplex._message.DefaultMessageFactory;
import com.calnolio.http.duplex._message.Message;
import com.calnolio.http.duplex._message.MessageFactory;
import com.calnolio.http.duplex._message.MessageType;
import com.calnolio.http.duplex._message.Packet;
import com.calnolio.http.duplex._message._producer.PacketProducerMessageSender;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WWebSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DuplexWebSocketHandler implements RWebSocket {
    
    /**
     * Messages still being assembled, keyed by message id; an entry is removed once isComplete
     * reports true.
     */
    private final Map<Long, Message> messages = new HashMap<>();
    private final MessageFactory messageFactory = new DefaultMessageFactory();
    private final @NotNull DuplexConnection connection;
    private final @NotNull ExceptionHandler exceptionHandler;
    private final AbstractMessageSender messageSender;
    /**
     * Lowest id not yet accepted; every id below it counts as already handled. Starts at 0.
     */
    private long expectedMessageId;
    /**
     * Ids above expectedMessageId that were already accepted out of order.
     */
    private final Set<Long> pendingMessageIds = new HashSet<>();

    DuplexWebSocketHandler(@NotNull DuplexConnection connection, @NotNull MessageSenderConfiguration configuration) {
        this.connection = connection;
        this.exceptionHandler = configuration.getExceptionHandler();
        this.messageSender = new PacketProducerMessageSender(configuration);
    }

    @Override
    public void onConnect(@NotNull WWebSocket socket) {
        // The sender gets the socket before the lifecycle update, so a handler's onConnect that
        // sends at once already has a socket behind its sender.
        messageSender.webSocketConnected(socket);
        connection.handleConnected();
    }

    @Override
    public void onDisconnect(int status, @Nullable String reason) {
        messageSender.webSocketDisconnected();
        connection.handleDisconnect(status);
    }
    
    @Override
    public void onBinary(@NotNull  WWebSocket socket, @NotNull ByteBuffer buffer) {
        // Any exception from parsing or dispatching goes to the exception handler instead of out
        // to the web socket layer.
        try {
            receiveBuffer(buffer);
        } catch (Exception e) {
            exceptionHandler.exceptionHandlingMessage(e);
        }
    }

    @NotNull
    MessageSender getMessageSender() {
        return messageSender;
    }

    void destroy() {
        messageSender.destroy();
    }

    int getPendingPacketCount() {
        return messageSender.getPendingPacketCount();
    }

    @Nullable
    String getWebSocketClassName() {
        return messageSender.getWebSocketClassName();
    }

    long getTransferredPacketCount() {
        return messageSender.getTransferredPacketCount();
    }

    long getPacketConfirmationTimeout() {
        return messageSender.getPacketConfirmationTimeout();
    }

    private void receiveBuffer(@NotNull ByteBuffer buffer) {
        Packet packet;
        // A buffer that doesn't parse is reported to the message factory and dropped; no
        // confirmation is sent for it.
        try {
            packet = Packet.receive(buffer);
        } catch (IOException e) {
            messageFactory.packetFailed(buffer, e);
            return;
        }
        if (packet.getMessageType() == MessageType.CONFIRMATION) {
            messageSender.confirmationReceived(packet);
        } else {
            dispatchPacket(packet);
        }
    }

    private void dispatchPacket(@NotNull Packet packet) {
        assert (packet.getMessageType() != MessageType.CONFIRMATION);

        // Confirmed before the duplicate check, so a packet of an already handled message is still
        // acknowledged even though its content is ignored.
        messageSender.sendConfirmation(packet);

        long messageId = packet.getMessageId();
        Message message = messages.get(messageId);
        // First packet of an unknown id: acceptMessageId decides whether it starts a new message
        // or repeats a finished one.
        if (message == null) {
            if (!acceptMessageId(messageId)) {
                return;
            }

            message = messageFactory.createNewMessage(packet);
            messages.put(messageId, message);

            connection.notifyMessageCreated(message);
        }

        try {
            message.append(packet);
        } catch (IOException e) {
            // The message stays in the map and no completion is reported for it.
            messageFactory.messageAppendFailed(message, packet, e);
            return;
        }

        // message received fully, removing it from current message processing map
        if (message.isComplete()) {
            messages.remove(messageId);

            connection.notifyMessageCompleted(message);
        }
    }

    /**
     * Example: expected 3, pending {5}. Id 4 joins pending as {4,5} and is accepted. Id 3 then
     * raises expected to 4, the loop removes 4 and 5, ending at 6. A later 4 or 5 is rejected as
     * below 6.
     */
    private boolean acceptMessageId(long messageId) {
        if (messageId == expectedMessageId) {
            // as expected
            expectedMessageId += 1;

            // also accept any pending ids that now come in sequence
            while (pendingMessageIds.remove(expectedMessageId)) {
                expectedMessageId += 1;
            }

            return true;
        } else if (messageId < expectedMessageId) {
            // this message id has already been handled
            return false;
        } else {
            // we got a pending id, make sure that it is a new one
            if (pendingMessageIds.contains(messageId)) {
                // seen this one before
                return false;
            } else {
                // new pending id, accept and remember it
                pendingMessageIds.add(messageId);
                return true;
            }
        }
    }
    
}
