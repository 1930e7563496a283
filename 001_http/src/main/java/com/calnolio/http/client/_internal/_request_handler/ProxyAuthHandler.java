/*
 * Sends a request directly, or through the proxy chosen for its host, and handles proxy
 * authentication. When a proxy applies, a cached authenticator for that proxy address and user
 * name is used up front if one exists. If the reply is a proxy-unauthorized status, an
 * authenticator built from that challenge sends the request again. ServerAuthHandler uses this
 * class as its send step.
 */
package com.calnolio.http.client._internal._request_handler;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal._authentication.Authenticator;
import com.calnolio.http.client._internal._proxy.Proxies;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

final class ProxyAuthHandler<T, RESP extends ExecutionResponse<T>,
    REQ extends ExecutableRequest<T, RESP, REQ>> {
  @NotNull private final REQ request;
  @NotNull private final ProxySettings proxySettings;

  ProxyAuthHandler(@NotNull REQ request) {
    this.request = request;
    // Read once here and used for every send made by this handler.
    this.proxySettings = request.getProxySettings();
  }

  @NotNull
  CompletableFuture<RESP> send(@NotNull URI remoteHost) throws ClientException {
    Optional<InetSocketAddress> address = Proxies.calcProxyAddress(proxySettings, remoteHost);
    // Without a proxy for this host, the request goes out plainly and no proxy challenge is
    // handled.
    if (!address.isPresent()) {
      return request.execute(remoteHost);
    }

    return sendWithProxyAuth(remoteHost, address.get()).thenCompose(
        response -> handleProxyAuthChallenge(response, remoteHost));
  }

  @NotNull
  private CompletableFuture<RESP> sendWithProxyAuth(@NotNull URI uri,
      @NotNull InetSocketAddress proxyAddress) throws ClientException {
    // With no user name configured, null is used in the cache lookup.
    String userName = proxySettings.userName == null ? null : proxySettings.userName.value;
    Optional<Authenticator> authenticator =
        Authenticator.getCachedProxyAuthenticator(proxyAddress, userName, proxySettings.password);

    if (authenticator.isPresent()) {
      return authenticator.get().authenticate(request, proxyAddress, ExecutableRequest::execute);
    }

    // Without a cached authenticator the request is sent plainly, and a challenge in the reply is
    // handled afterwards.
    return request.execute(uri);
  }

  @NotNull
  private CompletableFuture<RESP> handleProxyAuthChallenge(@NotNull RESP response,
      @NotNull URI remoteHost) {
    // Only the proxy-unauthorized status starts authentication. Any other status is returned as it
    // is.
    if (response.status() == HttpStatus.PROXY_UNAUTHORIZED) {
      try {
        Optional<Authenticator> authenticator =
            Authenticator.getProxyAuthenticator(proxySettings, response);
        if (authenticator.isPresent()) {
          assert proxySettings.host != null;
          // The proxy address is taken from the first proxy the selector returns for the host.
          List<Proxy> proxies = Proxies.createProxySelector(proxySettings).select(remoteHost);
          InetSocketAddress proxyAddress = (InetSocketAddress) proxies.get(0).address();

          return authenticator.get().authenticate(request, proxyAddress, ExecutableRequest::execute);
        } else {
          // When no authenticator fits the challenge, the challenge response itself reaches the
          // caller.
          return CompletableFuture.completedFuture(response);
        }
      } catch (ClientException e) {
        // A checked exception cannot leave the thenCompose function, so it becomes a failed
        // future.
        return CompletableFuture.failedFuture(e);
      }
    } else {
      return CompletableFuture.completedFuture(response);
    }
  }
}
