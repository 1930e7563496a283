/*
 * Adds to the WWebSocket contract a query for the ConnectionType the opened socket uses.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.http.duplex.DuplexConnection.ConnectionType;
import com.calnolio.http.websocket.WWebSocket;

import org.jetbrains.annotations.NotNull;

public interface VirtualizableWebSocket extends WWebSocket {
	@NotNull ConnectionType connectionType();
}
