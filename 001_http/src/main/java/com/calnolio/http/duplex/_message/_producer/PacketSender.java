/*
 * Owns the outbound packet queue and the single daemon thread that writes queued packets to the
 * current websocket in order. Producers and the confirmation tracker add packets at the tail. The
 * thread blocks until both a packet and a socket are available, registers the packet with the
 * tracker, and sends it; on a send failure it puts the packet back at the head. Confirmations for
 * received packets travel through the same queue but are never tracked.
 */
package com.calnolio.http.duplex._message._producer;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.http.duplex.DuplexConnection;
import com.calnolio.http.duplex._message.MessageType;
import com.calnolio.http.duplex._message.Packet;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.WWebSocket;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PacketSender {

    /**
     * Logs under the PacketProducerMessageSender category.
     */
    private static final Logger LOG = LogManager.getLogger(PacketProducerMessageSender.class);
    private final LinkedBlockingDeque<Packet> queue;
    private final PacketConfirmationTracker confirmationTracker;
    private final Thread senderThread;
    @NotNull
    private final ExceptionHandler exceptionHandler;
    @Nullable
    private WWebSocket webSocket;
    private final Lock lock;
    private final Condition connected;
    /**
     * Written only by the sender thread.
     */
    private long sentCount;

    PacketSender(@NotNull ExceptionHandler exceptionHandler) {
        this.queue = new LinkedBlockingDeque<>();
        // The tracker is built with this instance so it can re-queue unconfirmed packets through
        // enqueue.
        this.confirmationTracker = new PacketConfirmationTracker(this);
        this.exceptionHandler = exceptionHandler;
        this.lock = new ReentrantLock();
        this.connected = lock.newCondition();
        this.senderThread = new Thread(this::runSender, "PacketSender");
        this.senderThread.setDaemon(true);
        senderThread.start();
    }

    int getPendingCount() {
        return queue.size();
    }

    void enqueue(@NotNull Packet packet) {
        queue.add(packet);
    }

    void confirmReceived(@NotNull Packet confirmation) {
        confirmationTracker.confirm(confirmation);
    }

    void queueConfirmation(@NotNull Packet received) {
        // Echoes the received message and packet ids with an empty payload and the last flag set,
        // so the key built from it matches the key of the packet it confirms.
        enqueue(new Packet(received.getMessageId(), MessageType.CONFIRMATION,
                received.getPacketId(), true, IByteList.of()));
    }

    void stop() {
        confirmationTracker.stop();
        senderThread.interrupt();
    }

    long getSentCount() {
        return sentCount;
    }

    void setWebSocket(@NotNull WWebSocket webSocket) {
        this.webSocket = webSocket;
        lock.lock();
        try {
            // Signalling under the lock wakes a sender thread blocked waiting for a socket.
            connected.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void clearWebSocket() {
        // No signal is needed here: the sender reads the field under the lock before each send and
        // waits while it is null.
        this.webSocket = null;
    }

    void closeWebSocket() {
        if (webSocket != null) {
            try {
                webSocket.close(DuplexConnection.CLOSE_CONNECTION_STATUS, "Connection closed");
            } catch (IOException e) {
                LOG.error(e);
            }
        }
    }

    @Nullable
    String getWebSocketClassName() {
        return (webSocket == null) ? null : webSocket.getClass().getName();
    }

    long getConfirmationTimeout() {
        return confirmationTracker.getConfirmationTimeout();
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void runSender() {
        boolean running = true;
        while (running) {
            Packet packet = null;
            try {
                // take blocks while the queue is empty; an interrupt from stop ends the loop.
                packet = queue.take();
            } catch (InterruptedException ignored) {
                running = false;
            }
            if (packet != null) {
                try {
                    // The sender waits for a socket only once a packet is in hand, so packets wait
                    // in the queue while disconnected. The socket is read once, under the lock, so
                    // a disconnect meanwhile cannot leave the send without one.
                    WWebSocket socket;
                    lock.lock();
                    try {
                        while ((socket = webSocket) == null) {
                            connected.await();
                        }
                    } finally {
                        lock.unlock();
                    }
                    // Tracking comes before the send so that a confirmation arriving quickly finds
                    // an entry. Otherwise the confirmation would be ignored and the packet later
                    // resent.
                    confirmationTracker.trackOutgoing(packet);
                    packet.send(socket);
                    sentCount++;
                } catch (InterruptedException ignored) {
                    running = false;
                } catch (IOException e) {
                    // Untracking keeps the monitor from also re-queuing the packet, since it is
                    // already going back to the head of the queue.
                    confirmationTracker.cancelTracking(packet);
                    exceptionHandler.exceptionSendingMessages(e);
                    queue.addFirst(packet); // Preserves order
                }
            }
        }
    }

}
