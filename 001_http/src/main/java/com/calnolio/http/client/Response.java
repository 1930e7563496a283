package com.calnolio.http.client;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** The <b>Response</b> class */
public interface Response extends AutoCloseable {

  /**
   * Shared by the default close(), because an interface cannot hold an instance logger.
   */
  Logger LOGGER = LogManager.getLogger(Response.class);

  /**
   * @return http status code of the response
   */
  @NotNull
  HttpStatus status();

  /**
   * @return header of the response
   */
  @NotNull
  RHttpHeader httpHeader();

  /**
   * @return HTTP message body
   */
  @NotNull
  RByteTunnel body();

  /**
   * @return HTTP message body as byte array
   * @throws IOException IOException
   */
  @NotNull
  byte[] bodyAsBytes() throws IOException;

  /**
   * @return HTTP message body as string
   * @throws IOException IOException
   */
  @NotNull
  String bodyAsString(@NotNull Charset encoding) throws IOException;

  /**
   * The URI this response belongs to.
   */
  @NotNull
  URI uri();

  /**
   * Closes the body of this response (i.e., communication stream with external server). Errors while closing are
   * logged.
   */
  @Override
  default void close() {
    // Closing the body releases the connection. An IOException is only logged, so close() never
    // throws and try-with-resources blocks stay simple.
    try {
      body().close();
    } catch (IOException e) {
      LOGGER.fatal(e);
    }
  }
}
