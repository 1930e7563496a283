/*
 * Logs websocket read and send failures at error level with fixed text and the stack trace,
 * through a logger registered under VirtualWebSocketBuilder's class.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.http.websocket.ExceptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DefaultExceptionHandler implements ExceptionHandler {

    @Override
    public void exceptionReadingMessages(@NotNull Exception e) {
        LOG.error("Error reading messages", e);
    }

    /**
     * The logger, shared with {@link VirtualWebSocketBuilder}
     */
    private static final Logger LOG = LogManager.getLogger(VirtualWebSocketBuilder.class);

    @Override
    public void exceptionSendingMessages(@NotNull Exception e) {
        // Logging is the only handling here; the exception is not rethrown, so the caller carries
        // on.
        LOG.error("Error sending messages", e);
    }
}
