/*
 * Wraps a finished http or https URL, so that open hands this builder, the URL and the factory to
 * a new LongPollingWebSocket.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.http.client.ClientException;
import com.calnolio.http.websocket.WebSocketFactory;

import org.jetbrains.annotations.NotNull;

final class LongPollingWebSocketBuilder extends AbstractWebSocketBuilder {
	private final @NotNull String url;

	LongPollingWebSocketBuilder(@NotNull String url) {
		this.url = url;
	}

	@Override
	public @NotNull VirtualizableWebSocket open(@NotNull WebSocketFactory factory) throws ClientException {
		return new LongPollingWebSocket(this, url, factory);
	}
}
