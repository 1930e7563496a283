/*
 * Narrows the WebSocketBuilder return types so that chained configuration calls keep this type and
 * open yields a VirtualizableWebSocket. VirtualWebSocketBuilder relies on this to configure any
 * candidate transport uniformly and to return its socket unchanged.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.WebSocketBuilder;
import com.calnolio.http.websocket.WebSocketFactory;

import org.jetbrains.annotations.NotNull;

public interface VirtualizableWebSocketBuilder extends WebSocketBuilder {

    @Override
    @NotNull VirtualizableWebSocketBuilder forceHeader(@NotNull String name, @NotNull String value);

    @Override
    @NotNull VirtualizableWebSocketBuilder authenticate(@NotNull ServerAuthenticator authenticator);

    @Override
    @NotNull VirtualizableWebSocketBuilder proxySettings(@NotNull ProxySettings proxySettings);

    @Override
    @NotNull VirtualizableWebSocketBuilder connectTimeout(@NotNull Duration timeout);

    @Override
    @NotNull VirtualizableWebSocketBuilder exceptionHandler(@NotNull ExceptionHandler exceptionHandler);

    @Override
    @NotNull VirtualizableWebSocket open(@NotNull WebSocketFactory factory) throws ClientException;
}
