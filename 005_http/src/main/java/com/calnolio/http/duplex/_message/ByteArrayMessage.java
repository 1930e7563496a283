/*
 * Concatenates packet payloads in arrival order and, on completion, passes one copy of all the
 * bytes to the receiver.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.http.duplex.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ByteArrayMessage extends AbstractMessage {

    @Override
    public void appendNextPacket(@NotNull Packet nextPacket) throws IOException {
        buffer.write(nextPacket.getData().toArray());
    }

    @Override
    public void fireMessageCompleted(@NotNull MessageReceiver messageReceiver) {
        // The copy is taken before close, and the checked IOException that close declares is
        // rethrown as IllegalStateException.
        messageReceiver.byteArrayReceived(buffer.toByteArray());
        try {
            buffer.close();
        } catch (IOException e){
            throw new IllegalStateException(e);
        }
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
}
