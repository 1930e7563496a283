package com.calnolio.http.duplex;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.scotty.Beamable;

import org.jetbrains.annotations.NotNull;

/**
 * A MessageSender, allows sending messages to the remote.
 *
 */
public interface MessageSender {

    /**
     * Sends a message to the remote.
     *
     * @param data the message data
     */
    void sendMessage(@NotNull byte[] data);

    /**
     * Sends a beamable message to the remote.
     *
     * @param beamable the beamable object to send.
     */
    void sendMessage(@NotNull Beamable beamable);

    /**
     * Sends a message to the remote, in order with the other messages of the same ordering key.
     *
     * @param data the message data
     * @param orderingKey the ordering key
     */
    void sendMessageInOrder(@NotNull byte[] data, @NotNull String orderingKey);

    /**
     * Sends a beamable message to the remote, in order with the other messages of the same ordering key.
     *
     * @param beamable the beamable object to send.
     * @param orderingKey the ordering key
     */
    void sendMessageInOrder(@NotNull Beamable beamable, @NotNull String orderingKey);

    /**
     * Begins sending data over the tunnel.
     *
     * @param tunnel object that can be used to read the byte stream.
     */
    void sendMessage(@NotNull RByteTunnel tunnel);

    /**
     * Closes the connection to the remote.
     */
    void closeConnection();

}
