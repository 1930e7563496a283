/*
 * Default handler that only logs web socket read and send failures at error level, with the
 * exception attached. It neither rethrows nor closes the connection, so polling and sending simply
 * go on.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.http.websocket.ExceptionHandler;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Default exception handler used by the websocket builder to handle thrown exceptions.
 */
public final class DefaultExceptionHandler implements ExceptionHandler {
  private static final Logger logger = LogManager.getLogger(VirtualWebSocketBuilder.class);

  @Override
  public void exceptionReadingMessages(@NotNull Exception ex) {
    logger.error("Error reading messages", ex);
  }

  @Override
  public void exceptionSendingMessages(@NotNull Exception ex) {
    logger.error("Error sending messages", ex);
  }
}
