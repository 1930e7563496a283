/*
 * Holds the outcome of one handshake. That is either an open socket, reported as status 101 with
 * empty headers, or a WebSocketHandshakeException whose HTTP response supplies the status and
 * headers.
 */
package com.calnolio.http.client._internal._http_client._websocket;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal.ImmutableHeader;

import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebSocketResponse implements ExecutionResponse<WebSocket> {

	@Nullable private final WebSocket socket;
	@Nullable private final WebSocketHandshakeException handshakeError;
	@Nullable private final HttpResponse<?> httpResponse;
	@NotNull private final URI requestUri;
	@NotNull private final RHttpHeader header;

	/**
	 * Exactly one of socket and handshakeError must be non-null, and the asserts check this only
	 * when assertions are enabled. The headers of a handshake error's response are copied right
	 * away.
	 */
	public WebSocketResponse(
		@Nullable final WebSocket socket,
		@Nullable final WebSocketHandshakeException handshakeError,
		@NotNull final URI requestUri
	) {
		this.socket = socket;
		this.handshakeError = handshakeError;
		this.requestUri = requestUri;
		if(handshakeError != null) {
			assert socket == null;
			httpResponse = handshakeError.getResponse();
			header = new ImmutableHeader(httpResponse.headers().map());
		} else {
			assert socket != null;
			httpResponse = null;
			header = new ImmutableHeader(Map.of());
		}
	}

	/**
	 * A rejected handshake comes out here as a ClientException that wraps the handshake error.
	 */
	@Override
	public WebSocket value() throws ClientException {
		if(socket == null) {
			assert handshakeError != null;
			throw ClientException.requestFailed(handshakeError);
		}
		return socket;
	}

	@Override
	@NotNull
	public URI uri() {
		return requestUri;
	}

	@Override
	@NotNull
	public HttpStatus status() {
		if(socket != null) {
			return HttpStatus.SWITCHING_PROTOCOLS;
		}
		assert httpResponse != null;
		return HttpStatus.of(httpResponse.statusCode());
	}

	@Override
	@NotNull
	public RHttpHeader httpHeader() {
		return header;
	}

	/**
	 * Only 101 counts as success, so a redirect or any other status from a rejected handshake is
	 * not OK.
	 */
	@Override
	public boolean isOk() {
		return status() == HttpStatus.SWITCHING_PROTOCOLS;
	}
}
