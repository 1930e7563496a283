/*
 * Adds server authentication on top of ProxyAuthHandler. Without an authentication method, it
 * sends straight through the proxy handler. With one, it first authenticates without a prior
 * response; if the reply is unauthorized, it builds an authenticator from that challenge and sends
 * once more. The send step given to the authenticator always goes through the proxy handler, so
 * proxy authentication applies to every attempt.
 */
package com.calnolio.http.client._internal._request_handler;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal._authentication.Authenticator;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ServerAuthHandler<T, RESP extends ExecutionResponse<T>,
    REQ extends ExecutableRequest<T, RESP, REQ>> {
  @NotNull private final REQ request;
  /**
   * Null means the request needs no server authentication.
   */
  @Nullable private final ServerAuthenticator authenticationMethod;
  @NotNull private final ProxyAuthHandler<T, RESP, REQ> proxyAuthenticationHandler;

  ServerAuthHandler(@NotNull REQ request) {
    this.request = request;
    this.authenticationMethod = request.getAuthenticationMethod();
    this.proxyAuthenticationHandler = new ProxyAuthHandler<>(request);
  }

  @NotNull
  CompletableFuture<RESP> send(@NotNull URI uri) throws ClientException {
    return authenticationMethod == null ? proxyAuthenticationHandler.send(uri) :
        authenticateRequest(uri).thenCompose(response -> handleAuthChallenge(uri, response));
  }

  private CompletableFuture<RESP> authenticateRequest(URI uri) throws ClientException{
    assert authenticationMethod != null;

    // The null response means there is no challenge yet, so authentication is done up front. The
    // send step hands only the host to the proxy handler, which sends the request it was built
    // with.
    return Authenticator.getServerAuthenticator(authenticationMethod, null)
        .authenticate(request, resolveAddress(uri), (req, host) -> proxyAuthenticationHandler.send(host));
  }

  @NotNull
  private CompletableFuture<RESP> handleAuthChallenge(@NotNull URI uri,
      @NotNull RESP response) {
    assert authenticationMethod != null;

    // Only one challenge round happens: the reply to the second authenticate is returned as it is,
    // even if it is again unauthorized.
    if (response.status() == HttpStatus.UNAUTHORIZED) {
      try {
        return Authenticator.getServerAuthenticator(authenticationMethod, response).authenticate(request,
            resolveAddress(uri), (req, host) -> proxyAuthenticationHandler.send(host));
      } catch (ClientException e) {
        return CompletableFuture.failedFuture(e);
      }
    } else {
      return CompletableFuture.completedFuture(response);
    }
  }

  @NotNull
  private static InetSocketAddress resolveAddress(@NotNull URI host) {
    int port = host.getPort();
    String scheme = host.getScheme();
    assert scheme != null;

    if (port < 0) {
      port = scheme.equalsIgnoreCase("http") ? 80 : 443;
    }

    return new InetSocketAddress(host.getHost(), port);
  }
}
