/*
 * Opens a web socket to a fixed endpoint by creating a new WebSocketConnection on each open call.
 * The connection receives this builder itself, along with the endpoint and the listener factory.
 */
package com.calnolio.http.client._internal._http_client._websocket;

import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._websocket.AbstractWebSocketBuilder;
import com.calnolio.http.client._internal._websocket.VirtualizableWebSocket;
import com.calnolio.http.websocket.WebSocketFactory;

import org.jetbrains.annotations.NotNull;

public final class HttpClientWebSocketBuilder extends AbstractWebSocketBuilder {

	@NotNull private final String endpoint;

	public HttpClientWebSocketBuilder(@NotNull final String endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	@NotNull
	public VirtualizableWebSocket open(@NotNull final WebSocketFactory listener) throws ClientException {
		return new WebSocketConnection(this, endpoint, listener);
	}
}
