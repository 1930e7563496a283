/*
 * Sends a request through a RedirectHandler and sends it again whenever the RetryCallback agrees.
 * Every failure other than a certificate error is offered to the callback, and so is every
 * response whose status is not OK. Attempts are numbered from 1, and this class sets no limit of
 * its own, so the callback decides when to stop.
 */
package com.calnolio.http.client._internal._request_handler;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class RetryHandler<T, RESP extends ExecutionResponse<T>,
    REQ extends ExecutableRequest<T, RESP, REQ>> {
  @NotNull private final REQ request;
  @NotNull private final Request.RetryCallback retryCallback;

  public RetryHandler(@NotNull REQ request, @NotNull Request.RetryCallback retryCallback) {
    this.request = request;
    this.retryCallback = retryCallback;
  }

  @NotNull
  public CompletableFuture<RESP> handleRetry(URI uri) throws ClientException {
    return retryAsync(uri, 1);
  }

  @NotNull
  private CompletableFuture<RESP> retryAsync(URI uri, int retryCount) throws ClientException {
    // A new RedirectHandler is built for each attempt, so redirect counting starts again at zero.
    RedirectHandler<T, RESP, REQ> redirectHandler = new RedirectHandler<>(request);

    // Failures are turned into retries first. The response check then runs on the resulting
    // response.
    return redirectHandler.handleRedirects(uri)
        .thenApply(CompletableFuture::completedFuture)
        .exceptionally(e -> retryOnException(uri, retryCount, e))
        .thenCompose(Function.identity())
        .thenCompose(resp -> retryOnResponse(uri, retryCount, resp));
  }

  private CompletableFuture<RESP> retryOnResponse(URI uri, int retryCount, RESP resp) {
    assert resp != null;

    // The callback gets the status together with a null exception.
    if (resp.status() != HttpStatus.OK &&
        retryCallback.askForRetry(resp.status(), null, retryCount)) {
      // The rejected response is closed, since only the retry's result is returned.
      resp.close();
      return attemptRetry(uri, retryCount);
    }

    return CompletableFuture.completedFuture(resp);
  }

  private CompletableFuture<RESP> retryOnException(URI uri, int retryCount, Throwable e) {
    // exceptionally receives the failure wrapped, so the ClientException is its cause.
    Throwable error = e.getCause();
    assert error instanceof ClientException;

    // Certificate errors are never offered for retry. The callback gets a null status together
    // with the exception.
    if ((((ClientException) error).getReason() != ClientException.Reason.CERTIFICATE_ERROR &&
        retryCallback.askForRetry(null, (ClientException) error, retryCount))) {
      return attemptRetry(uri, retryCount);
    }

    return CompletableFuture.failedFuture(error);
  }

  /**
   * retryAsync throws a checked ClientException, which is turned into a failed future here.
   */
  private CompletableFuture<RESP> attemptRetry(URI uri, int retryCount){
    try {
      return retryAsync(uri, retryCount + 1);
    } catch (ClientException exception) {
      return CompletableFuture.failedFuture(exception);
    }
  }
}
