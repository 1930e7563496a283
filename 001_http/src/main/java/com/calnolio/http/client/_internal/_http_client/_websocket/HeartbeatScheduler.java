/*
 * Keeps one fixed-rate timer task running while at least one socket is registered. register starts
 * the task on the first entry, and unregister cancels it when the last entry leaves. Each run
 * sends an empty pong to every socket and passes a failed send to that socket's handler. The map
 * is also the lock that guards the task reference.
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

/** Periodically sends an empty pong to every registered {@link WebSocket} and passes any failure of that send to the
 * handler registered for the socket. */
final class HeartbeatScheduler {

    private final Map<WebSocket, Consumer<Throwable>> consumersBySocket = new HashMap<>();
    /**
     * Daemon thread, so the heartbeat never keeps the JVM running by itself.
     */
    private final Timer timer = new Timer("webSocketHeartbeat", true);
    private final long periodMillis;
    /**
     * Null while no socket is registered; a cancelled TimerTask cannot be scheduled again, so
     * register creates a new one.
     */
    private HeartbeatTask heartbeatTask;

    HeartbeatScheduler(final long periodMillis) {
        this.periodMillis = periodMillis;
    }

    void register(final @NotNull WebSocket webSocket, final @NotNull Consumer<Throwable> exceptionHandler) {
        synchronized (consumersBySocket) {
            consumersBySocket.put(webSocket, exceptionHandler);
            if (heartbeatTask == null) {
                heartbeatTask = new HeartbeatTask();
                // The first pong goes out one period after the first registration.
                timer.scheduleAtFixedRate(heartbeatTask, periodMillis, periodMillis);
            }
        }
    }

    void unregister(final @Nullable WebSocket webSocket) {
        if (webSocket == null) return;
        synchronized (consumersBySocket) {
            // Removing an unknown or already removed socket changes nothing, so the task is
            // cancelled only on the step to empty.
            if (consumersBySocket.remove(webSocket) != null && consumersBySocket.isEmpty()) {
                heartbeatTask.cancel();
                heartbeatTask = null;
            }
        }
    }


    private final class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            synchronized (consumersBySocket) {
                consumersBySocket.forEach((ws, exHandler) -> {
                    ws.sendPong(ByteBuffer.allocate(0)).whenCompleteAsync((ign, ex) -> {
                        if (ex != null) exHandler.accept(ex);
                    });
                });

            }
        }
    }

}
