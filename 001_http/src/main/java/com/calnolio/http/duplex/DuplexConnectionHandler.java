package com.calnolio.http.duplex;

import org.jetbrains.annotations.NotNull;

/**
 * A DuplexConnectionHandler, is an event handler for a duplex connection. When
 * a new duplex is created, then a message receiver is created for its identifier.
 *
 */
public interface DuplexConnectionHandler {

    /**
     * A duplex connection has been opened. The message sender sends messages to
     * the remote. The returned message receiver receives the messages of this connection.
     */
    @NotNull
    MessageReceiver onConnect(@NotNull MessageSender sender, @NotNull String connectionId);

    /**
     * A duplex connection that was given to {@link #onConnect} has been closed.
     */
    void onDisconnect(@NotNull String connectionId);

}
