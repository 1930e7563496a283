package com.calnolio.http.duplex;

import com.calnolio.http.websocket.RWebSocket;

import org.jetbrains.annotations.NotNull;

/**
 * A DuplexConnectionFactory is a factory for duplex connection.
 * <p>
 * It is used on the server side of a duplex connection. See {@link DuplexConnection#listen}.
 *
 */
@FunctionalInterface
public interface DuplexConnectionFactory {
    
    /**
     * Called for every incoming socket request; a request with a known id returns the existing
     * connection's socket handler.
     */
    @NotNull
    RWebSocket createDuplexConnection(@NotNull DuplexConnectionRequest request);

}
