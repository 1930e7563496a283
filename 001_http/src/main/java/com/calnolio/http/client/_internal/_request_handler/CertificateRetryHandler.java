/*
 * Sends a request through ServerAuthHandler and gives it one more try when it fails with a
 * certificate error that TlsUtil reports as handled. Successful results and all other failures
 * pass through unchanged.
 */
package com.calnolio.http.client._internal._request_handler;

import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal._tls.TlsUtil;

import java.net.URI;
import java.security.cert.CertificateException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class CertificateRetryHandler<T, RESP extends ExecutionResponse<T>,
    REQ extends ExecutableRequest<T, RESP, REQ>> {
  @NotNull private final ServerAuthHandler<T, RESP, REQ> serverAuthHandler;

  CertificateRetryHandler(@NotNull REQ request) {
    this.serverAuthHandler = new ServerAuthHandler<>(request);
  }

  CompletableFuture<RESP> send(@NotNull URI uri) throws ClientException {
    // Each outcome is turned into a future so that the failure branch can return a new send, and
    // thenCompose(identity) then flattens the nested future.
    return serverAuthHandler.send(uri)
        .thenApply(CompletableFuture::completedFuture)
        .exceptionally(e -> handleFailure(uri, e))
        .thenCompose(Function.identity());
  }

  @NotNull
  private CompletableFuture<RESP> handleFailure(@NotNull URI uri,
      Throwable e) {
    // exceptionally receives the failure wrapped, so the real ClientException is its cause.
    Throwable error = e.getCause();
    assert error instanceof ClientException;

    if (((ClientException) error).getReason() == ClientException.Reason.CERTIFICATE_ERROR) {
      try {
        // The retry calls serverAuthHandler directly rather than send, so a second certificate
        // failure is not retried again.
        if (TlsUtil.handleUntrustedCertificateError((ClientException) error, uri)) {
          return serverAuthHandler.send(uri);
        }
      } catch (CertificateException | ClientException innerError) {
        // Errors raised while handling the certificate are reported as request failures.
        return CompletableFuture.failedFuture(ClientException.requestFailed(innerError));
      }
    }

    return CompletableFuture.failedFuture(error);
  }
}
