/*
 * Fluent settings for a websocket connection, covering headers, authentication, proxy, connect
 * timeout and an exception handler. Each setter returns a builder so calls chain. The open call
 * ends the chain: it takes a factory for the receiving handler and returns the writer, or throws
 * ClientException.
 */
package com.calnolio.http.websocket;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface WebSocketBuilder {

    @NotNull WebSocketBuilder forceHeader(@NotNull String key, @NotNull String value);

    @NotNull WebSocketBuilder authenticate(@NotNull ServerAuthenticator auth);

    @NotNull WebSocketBuilder proxySettings(@NotNull ProxySettings proxySettings);

    @NotNull WebSocketBuilder connectTimeout(@NotNull Duration timeout);

    @NotNull WebSocketBuilder exceptionHandler(@NotNull ExceptionHandler exceptionHandler);

    @NotNull WWebSocket open(@NotNull WebSocketFactory webSocketFactory) throws ClientException;

}
