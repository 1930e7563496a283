/*
 * Reports failures of HTTP and WebSocket communication as a checked exception tagged with a
 * Reason. requestFailed classifies a raw Throwable by its type, unwraps CompletionException and
 * ExecutionException to classify their cause, and hands WebSocket handshake failures to a switch
 * on status code. getMessage puts the reason in front of every message.
 */
package com.calnolio.http.client;

import com.calnolio.http.client._internal._tls.UnknownCertificateException;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocketHandshakeException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;

/**
 * Indicates an exception during communication to an HTTP server.
 */
@SuppressWarnings("unused")
public final class ClientException extends Exception {

  public enum Reason {
    CONNECT_FAILED,
    UNRESOLVED_HOST,
    REQUEST_FAILED,
    REQUEST_TIMEOUT,
    REQUEST_INTERRUPTED,
    AUTHENTICATION_FAILED,
    INVALID_TIMEOUT,
    INVALID_URI,
    KEY_STORE_ERROR,
    CERTIFICATE_ERROR,
    TLS_ERROR,

    /**
     * Indicates that a KEY store password is set, but incorrect.
     * @see #KEY_STORE_ERROR
     */
    WRONG_KEY_STORE_PASSWORD,

    /// @see #AUTHENTICATION_FAILED
    PROXY_AUTHENTICATION_FAILED,
    ;
  }

  private final Reason reason;

  public ClientException(Reason reason) {
    this.reason = reason;
  }

  public ClientException(Reason reason, String detailMessage) {
    super(detailMessage);
    this.reason = reason;
  }

  public ClientException(Reason reason, Throwable cause) {
    super(cause);
    this.reason = reason;
  }

  /**
   * Creates a ClientException from a Throwable that occurred during the request to an HTTP server. It
   * brings some nicer handled error to the caller.
   *
   * @param e the reason why the request to an external HTTP server failed.
   */
  @NotNull
  public static ClientException requestFailed(@NotNull Throwable e) {
    // Returning an existing ClientException unchanged keeps a cause found during unwrapping from
    // being wrapped a second time.
    if (e instanceof ClientException) {
      return (ClientException) e;
    }
    if (e instanceof HttpTimeoutException) {
      return new ClientException(Reason.REQUEST_TIMEOUT, e);
    }
    // An SSL failure becomes CERTIFICATE_ERROR, with the found UnknownCertificateException as
    // cause, when one can be obtained from e; otherwise it becomes TLS_ERROR.
    if (e instanceof SSLException) {
      return UnknownCertificateException.getUnknownCertificateException(e)
          .map(e1 -> new ClientException(Reason.CERTIFICATE_ERROR, e1))
          .orElseGet(() -> new ClientException(Reason.TLS_ERROR, e));
    }
    if (e instanceof ConnectException) {
      // A connect failure caused by UnresolvedAddressException means the host name could not be
      // resolved.
      if (e.getCause() instanceof UnresolvedAddressException) {
        return new ClientException(Reason.UNRESOLVED_HOST, e);
      } else {
        return new ClientException(Reason.CONNECT_FAILED, e);
      }
    }
    if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
      return new ClientException(Reason.REQUEST_INTERRUPTED, e);
    }
    if (e instanceof WebSocketHandshakeException) {
      return fromHandshakeFailure((WebSocketHandshakeException) e);
    }
    // Any type other than the two future wrappers is classified as REQUEST_FAILED at this point.
    if (!(e instanceof CompletionException || e instanceof ExecutionException)) {
      return new ClientException(Reason.REQUEST_FAILED, e);
    }

    final Throwable cause = e.getCause();
    // For example, an ExecutionException wrapping an HttpTimeoutException recurses and yields
    // REQUEST_TIMEOUT; a missing cause or a self-cause ends the recursion with REQUEST_FAILED.
    return cause == null || e == cause ? new ClientException(Reason.REQUEST_FAILED, e) : requestFailed(cause);
  }

  public Reason getReason() {
    return reason;
  }

  @NotNull
  private static ClientException fromHandshakeFailure(WebSocketHandshakeException e) {
    // A 401 response maps to AUTHENTICATION_FAILED and a 407 to PROXY_AUTHENTICATION_FAILED; every
    // other status falls through to CONNECT_FAILED.
    switch (e.getResponse().statusCode()) {
      case 401:
        return new ClientException(Reason.AUTHENTICATION_FAILED, e);
      case 407:
        return new ClientException(Reason.PROXY_AUTHENTICATION_FAILED, e);
    }
    return new ClientException(Reason.CONNECT_FAILED, e);
  }

  @Override
  public String getMessage() {
    // With the cause constructor, Throwable sets the detail to cause.toString(), so the message
    // reads like "REQUEST_TIMEOUT java.net.http.HttpTimeoutException: ...".
    return getReason().toString() + ' ' + super.getMessage();
  }
}
