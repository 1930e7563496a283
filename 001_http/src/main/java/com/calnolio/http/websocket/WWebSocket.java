/*
 * Sending side of a websocket: it writes text or binary frames and closes with a code and message,
 * and its static method starts configuring a connection.
 */
package com.calnolio.http.websocket;

import com.calnolio.http.client._internal._http_client._websocket.HttpClientWebSocketBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public interface WWebSocket {

    @NotNull
    static WebSocketBuilder createWebSocket(@NotNull String url) {
        // Each call returns a new builder for the given URL.
        return new HttpClientWebSocketBuilder(url);
    }

    void writeText(String string) throws IOException;

    void writeBinary(@NotNull ByteBuffer binary) throws IOException;

    void close(int code, String message) throws IOException;

}
