/*
 * Maps each registered web socket to its error consumer and, on a daemon timer, sends an empty
 * pong to every socket each interval, passing any send failure to that socket's consumer.
 * register, unregister and the timer task share the map's monitor, so sockets cannot change
 * mid-round.
 */
package com.calnolio.http.client._internal._http_client._websocket;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Schedules one heartbeat task while at least one socket is registered
 * and cancels it when the last socket is unregistered.
 */
final class HeartbeatManager {
    private final Map<WebSocket, Consumer<Throwable>> consumers = new HashMap<>();
    private final Timer heartbeatTimer = new Timer("webSocketHeartbeat", true);
    private final long intervalMillis;
    private PingTask pingTask;

    HeartbeatManager(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Re-registering a socket replaces its consumer without a second task; a non-positive interval
     * makes the first schedule call throw IllegalArgumentException.
     */
    void register(@NotNull WebSocket socket, @NotNull Consumer<Throwable> errorConsumer) {
        synchronized (consumers) {
            consumers.put(socket, errorConsumer);
            if (pingTask == null) {
                pingTask = new PingTask();
                heartbeatTimer.scheduleAtFixedRate(pingTask, intervalMillis, intervalMillis);
            }
        }
    }

    void unregister(@Nullable WebSocket socket) {
        if (socket == null) return;
        synchronized (consumers) {
            Consumer<Throwable> consumer = consumers.remove(socket);
            // An unknown socket cannot cancel the task; the timer survives, so a later register
            // schedules a new one.
            if (consumer != null && consumers.isEmpty()) {
                pingTask.cancel();
                pingTask = null;
            }
        }
    }

    private final class PingTask extends TimerTask {
        @Override
        public void run() {
            synchronized (consumers) {
                consumers.forEach((socket, consumer) -> socket.sendPong(ByteBuffer.allocate(0)).whenCompleteAsync((s, e) -> {
                    if (e != null) consumer.accept(e);
                }));
            }
        }
    }
}
