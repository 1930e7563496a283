package com.calnolio.http.websocket;

import com.calnolio.http.duplex.ReconnectAttempt;

import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

public interface ExceptionHandler {

    void exceptionReadingMessages(@NotNull Exception e);

    void exceptionSendingMessages(@NotNull Exception e);

    /**
     * Waits one second before answering; returning true means keep reconnecting. An interrupt
     * during the wait is restored on the thread, not swallowed.
     */
    default boolean exceptionReconnecting(@NotNull Exception e) {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Called after each failed reconnect attempt; by default answers as
     * {@link #exceptionReconnecting(Exception)} does, so handlers written against it behave as
     * before. Returning true means keep reconnecting.
     */
    default boolean exceptionReconnecting(@NotNull Exception e, @NotNull ReconnectAttempt attempt) {
        return exceptionReconnecting(e);
    }

    /**
     * Failures inside message callbacks are only logged, so one bad message does not stop reading.
     */
    default void exceptionHandlingMessage(@NotNull Exception e) {
        LogManager.getLogger("DuplexConnection").error("Could not handle incoming message!", e);
    }

}
