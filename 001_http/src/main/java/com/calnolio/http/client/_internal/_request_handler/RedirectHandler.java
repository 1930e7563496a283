/*
 * Follows HTTP redirects. Each hop is sent through a new CertificateRetryHandler. When the reply
 * has a redirect status and its Location is allowed by the request's redirect behavior, the reply
 * is closed and a request built by applyRedirect goes to the resolved location. The hop count is
 * carried through the recursion and limited by MAX_REDIRECTS. Each reply is handled on
 * RequestExecution.THREAD_POOL.
 */
package com.calnolio.http.client._internal._request_handler;

import com.calnolio.http.HttpMethod;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal.RequestExecution;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.NotNull;

/*
 | Http Client
 |
 | This class manages redirecting http requests.
 */

public final class RedirectHandler<T, RESP extends ExecutionResponse<T>,
    REQ extends ExecutableRequest<T, RESP, REQ>> {
  /**
   * The statuses 301, 302, 303, 307 and 308.
   */
  private static final Set<HttpStatus> REDIRECT_STATUSES = Set.of(
      HttpStatus.MOVED_PERMANENTLY, HttpStatus.MOVED_TEMPORARILY,
      HttpStatus.SEE_OTHER, HttpStatus.TEMPORARY_REDIRECT, HttpStatus.PERMANENT_REDIRECT);
  /** Redirects followed for one request at most, so locations that redirect in a circle end. */
  private static final int MAX_REDIRECTS = 20;

  /**
   * The redirect behavior, the scheme check, the method choice and every applyRedirect call all
   * use this first request, not the request of the previous hop.
   */
  @NotNull private final REQ request;

  public RedirectHandler(@NotNull REQ request) {
    this.request = request;
  }

  @NotNull
  public CompletableFuture<RESP> handleRedirects(@NotNull URI uri) throws ClientException {
    return sendWithRedirects(request, uri, 0);
  }

  public static boolean isRedirect(@NotNull HttpStatus status) {
    return REDIRECT_STATUSES.contains(status);
  }

  private CompletableFuture<RESP> sendWithRedirects(@NotNull REQ request, @NotNull URI uri,
      int redirectCount) throws ClientException {
    // Built again for each hop, because the handler is bound to the request it is given.
    CertificateRetryHandler<T, RESP, REQ> certificateRetryHandler =
        new CertificateRetryHandler<>(request);

    return certificateRetryHandler.send(uri).thenComposeAsync(response -> {
      if (needsRedirect(response))
        return followRedirect(uri, response, redirectCount);

      return CompletableFuture.completedFuture(response);
    }, RequestExecution.THREAD_POOL);
  }

  private CompletionStage<RESP> followRedirect(@NotNull URI redirectedFromUri,
      @NotNull RESP response, int redirectCount) {
    try {
      var locationHeader = response.httpHeader().firstValue("Location")
          .orElseThrow(IllegalStateException::new);
      URI redirectUri = redirectedFromUri.resolve(locationHeader);
      // The redirect response is done with once its Location is read.
      response.close();
      // The check comes after close, so the last redirect response is also closed. Hops counted 0
      // to 19 are followed, and a redirect reply at count 20 fails.
      if (redirectCount >= MAX_REDIRECTS) {
        throw new ClientException(ClientException.Reason.REQUEST_FAILED, "More than " + MAX_REDIRECTS + " redirects");
      }

      return sendWithRedirects(request.applyRedirect(redirectUri,
          redirectMethod(response.status())),
          redirectUri, redirectCount + 1);
    } catch (ClientException exception) {
      return CompletableFuture.failedFuture(exception);
    }
  }

  private boolean needsRedirect(@NotNull RESP response) {
    // A redirect status without a Location header throws IllegalStateException, which fails the
    // returned future. A redirect that is not allowed is returned to the caller as the response.
    return isRedirect(response.status()) && canRedirectTo(URI.create(
        response.httpHeader().firstValue("Location").orElseThrow(IllegalStateException::new)));
  }

  private boolean canRedirectTo(@NotNull URI uri) {
    Request.RedirectBehavior redirectBehavior = request.getRedirectBehavior();
    // ALWAYS follows every Location. Any behavior other than ALWAYS and NO_DOWNGRADE follows none.
    if (redirectBehavior == Request.RedirectBehavior.ALWAYS)
      return true;
    if (redirectBehavior != Request.RedirectBehavior.NO_DOWNGRADE)
      return false;

    return !uri.isAbsolute() || uri.getScheme().equalsIgnoreCase("https") ||
        request.getUri().getScheme().equalsIgnoreCase("http");
  }

  @NotNull
  private HttpMethod redirectMethod(@NotNull HttpStatus status) {
    assert isRedirect(status);

    // 301, 302 and 303 switch to GET. 307 and 308 keep the request's method.
    if (status.code() <= HttpStatus.SEE_OTHER.code())
      return HttpMethod.GET;
    else
      return request.getMethod();
  }
}
