/*
 * Runs a web-socket handshake through the shared HTTP request machinery. The ws/wss URI is kept
 * for the socket, while the base request sees its http/https twin, so redirect, proxy and
 * authentication handling work on plain HTTP URIs. openSocket drives RedirectHandler, which calls
 * execute for each hop and applyRedirect to build the next request, and it blocks until the final
 * result arrives. execute opens the socket on a pooled JDK client and turns the outcome into a
 * WebSocketResponse, including a rejected handshake.
 */
package com.calnolio.http.client._internal._http_client._websocket;

import com.calnolio.http.HttpMethod;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.RequestExecution;
import com.calnolio.http.client._internal._http_client.HttpClientFactory;
import com.calnolio.http.client._internal._request_handler.RedirectHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

final class WebSocketRequest extends ExecutableRequest<WebSocket, WebSocketResponse, WebSocketRequest> {

	private final WebSocket.Listener listener;
	@NotNull private final URI socketUri;

	WebSocketRequest(
		@NotNull final URI uri,
		@NotNull final WebSocket.Listener listener
	) throws ClientException {
		super(toHttpUri(uri), HttpMethod.GET);
		socketUri = uri;
		this.listener = listener;
	}

	/**
	 * Blocks the calling thread until the redirects are resolved. Interruption and execution
	 * failures become a ClientException, and a final handshake rejection is thrown by value().
	 */
	@NotNull
	WebSocket openSocket() throws ClientException {
		try {
			final WebSocketResponse response = new RedirectHandler<>(this).handleRedirects(getUri()).get();
			return response.value();
		}
		catch(InterruptedException | ExecutionException e) {
			throw ClientException.requestFailed(e);
		}
	}

	@Override
	public @NotNull RequestExecution<WebSocketResponse> execute(@NotNull final URI reqUri) throws ClientException {
		// Both the pooled client and the socket builder use the connect timeout, five seconds when
		// none is set; the same duration keeps the pool key stable across calls.
		final Duration connectTimeout = getConnectTimeout() == null ? Duration.ofMillis(5000) : getConnectTimeout().toJavaDuration();
		final WebSocket.Builder builder = HttpClientFactory.DEFAULT.getHttpClient(getProxySettings(), connectTimeout)
			.newWebSocketBuilder();
		builder
			.connectTimeout(connectTimeout)
			.subprotocols("binary", "text");

		// Each value of a header with several values is added as a separate header.
		for(final var e : getHeaders().getAll()) for(final var v : e.value()) {
			builder.header(e.key(), v);
		}

		// Derived stages of a RequestExecution are RequestExecutions too (newIncompleteFuture).
		return (RequestExecution<WebSocketResponse>) RequestExecution.of(builder.buildAsync(socketUri, listener))
			.handleAsync((sock, throwable) -> {
				// If the handshake was rejected with an HTTP response, the failure becomes an
				// ordinary response that carries that status and those headers, so the redirect
				// handler can inspect it. Any other failure completes the stage exceptionally with
				// requestFailed.
				if(sock == null) {
					final Optional<WebSocketHandshakeException> e = findHandshakeException(throwable);
					if(e.isPresent()) {
						return new WebSocketResponse(null, e.get(), reqUri);
					}
					throw new CompletionException(ClientException.requestFailed(throwable));
				}
				return new WebSocketResponse(sock, null, reqUri);
			});
	}

	/**
	 * Proxies always get CONNECT, whatever toHttps says, because the socket runs through a tunnel.
	 */
	@Override
	public @NotNull HttpMethod getMethodForProxy(boolean toHttps) {
		return HttpMethod.CONNECT;
	}

	/**
	 * The target arrives as http/https and is turned back into ws/wss. Authentication, proxy
	 * settings, redirect behaviour and every header value are copied to the new request.
	 */
	@Override
	public @NotNull WebSocketRequest applyRedirect(@NotNull final URI target, @NotNull final HttpMethod method) throws ClientException {
		final WebSocketRequest req = new WebSocketRequest(toWebSocketUri(target), listener)
			.authenticate(getAuthenticationMethod())
			.proxy(getProxySettings())
			.redirectBehavior(getRedirectBehavior());
		getHeaders().getAll().forEach(e -> e.value().forEach(v -> req.getHeaders().append(e.key(), v)));
		return req;
	}

	@NotNull
	private static URI toHttpUri(@NotNull final URI wsUri) throws ClientException {
		try {
			final String wsScheme = wsUri.getScheme().toLowerCase(Locale.ROOT);
			assert wsScheme.equals("ws") || wsScheme.equals("wss");
			final String httpScheme = wsScheme.equals("ws") ? "http" : "https";

			return new URI(httpScheme,
				wsUri.getUserInfo(),
				wsUri.getHost(),
				wsUri.getPort(),
				wsUri.getPath(),
				wsUri.getQuery(),
				wsUri.getFragment()
			);
		}
		catch(final URISyntaxException e) {
			// shouldn't be possible
			throw ClientException.requestFailed(e);
		}
	}

	@NotNull
	private static URI toWebSocketUri(@NotNull final URI httpUri) throws ClientException {
		try {
			final String httpScheme = httpUri.getScheme().toLowerCase(Locale.ROOT);
			assert httpScheme.equals("http") || httpScheme.equals("https");
			final String wsScheme = httpScheme.equals("http") ? "ws" : "wss";

			return new URI(wsScheme,
				httpUri.getUserInfo(),
				httpUri.getHost(),
				httpUri.getPort(),
				httpUri.getPath(),
				httpUri.getQuery(),
				httpUri.getFragment()
			);
		}
		catch(final URISyntaxException e) {
			// shouldn't be possible
			throw ClientException.requestFailed(e);
		}
	}

	/**
	 * Walks the cause chain starting from t's first cause, not from t itself, and returns the
	 * first WebSocketHandshakeException found. It stops when a cause is null or is the same as the
	 * throwable it came from.
	 */
	@NotNull
	private static Optional<WebSocketHandshakeException> findHandshakeException(@NotNull Throwable t) {
		Throwable cause = t.getCause();
		while(cause != null && cause != t) {
			if(cause instanceof WebSocketHandshakeException) return Optional.of((WebSocketHandshakeException) cause);

			t = cause;
			cause = cause.getCause();
		}
		return Optional.empty();
	}
}
