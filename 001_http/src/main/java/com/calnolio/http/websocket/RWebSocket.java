/*
 * Receiving side of a websocket, with callbacks for connect, disconnect, text and binary frames;
 * each defaults to doing nothing, so implementers override only what they need.
 */
package com.calnolio.http.websocket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RWebSocket {

    default void onConnect(@NotNull WWebSocket webSocket) {
    }

    default void onDisconnect(int code, @Nullable String reason) {
    }

    default void onText(@NotNull WWebSocket webSocket, String text) {
    }

    default void onBinary(@NotNull WWebSocket writer, @NotNull ByteBuffer binary) {
    }

}
