/*
 * Streams an ordered message through a pipe: the read end goes to the receiver on creation, each
 * packet's data is written to the write end, and the last packet closes it.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.io.pipe.Pipe;
import com.calnolio.http.duplex.MessageReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public final class ByteTunnelMessage extends OrderedMessage {

    @Override
    public void appendNextPacket(@NotNull Packet successor) throws IOException {
        pipe.writeTunnel().write(ByteBuffer.wrap(successor.getData().toArray()));
        if (successor.isLastPacket())
            pipe.writeTunnel().close();
    }

    private final Pipe pipe = Pipe.of(1024);

    @Override
    public void fireMessageCreated(@NotNull MessageReceiver messageReceiver) {
        messageReceiver.tunnelOpened(pipe.readTunnel());
    }

    @Override
    public void fireMessageCompleted(@NotNull MessageReceiver messageReceiver) {
        // Completion hands over the same read tunnel object that was given in tunnelOpened.
        messageReceiver.tunnelClosed(pipe.readTunnel());
    }

}
