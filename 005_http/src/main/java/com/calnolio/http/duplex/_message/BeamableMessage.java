/*
 * Collects the bytes of each received packet. When the message ends, it rebuilds one Beamable
 * object graph from them with Scotty and hands it to the receiver.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.http.duplex.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class BeamableMessage extends AbstractMessage {
    @Override
    public void fireMessageCompleted(@NotNull MessageReceiver messageReceiver) {
        try {
            // The byte limit is the buffered size, the full length of the received data. An
            // IOException while reading is rethrown unchecked as IllegalStateException.
            Beamable beamable = Scotty
                    .newMaterializer(RamTunnels.wrap(buffer.toByteArray()))
                    .counter().virtualBytesLimit(buffer.size())
                    .materializeObjectGraph(Beamable.class);
            messageReceiver.beamableReceived(beamable);
        } catch (IOException e){
            throw new IllegalStateException(e);
        }
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    void appendNextPacket(@NotNull Packet packet) throws IOException {
        buffer.write(packet.getData().toArray());
    }
}
