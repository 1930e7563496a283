package com.calnolio.http.duplex;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.scotty.Beamable;

import org.jetbrains.annotations.NotNull;

/**
 * Callbacks receive messages after all their packets have arrived; the receiver is the one
 * returned from onConnect.
 */
public interface MessageReceiver {

    /**
     * Called when a byte array message is received.
     *
     * @param data the message data
     */
    void byteArrayReceived(@NotNull byte[] data);

    /**
     * Called when a beamable message is received.
     *
     * @param beamable the beamable
     */
    void beamableReceived(@NotNull Beamable beamable);

    /**
     * Called when a tunnel is opened and can be used.
     *
     * @param tunnel object that can be used to read the byte stream.
     */
    void tunnelOpened(@NotNull RByteTunnel tunnel);

    /**
     * Called when a tunnel is closed.
     *
     * @param tunnel object that can be used to read the byte stream.
     */
    default void tunnelClosed(@NotNull RByteTunnel tunnel) {
        // optional method, does nothing by default
    }

}
