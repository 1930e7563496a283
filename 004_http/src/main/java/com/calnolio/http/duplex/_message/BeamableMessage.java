/*
 * Gathers the data of an ordered message's packets into one in-memory buffer and, once the message
 * completes, rebuilds a Beamable object graph from those bytes and hands it to the receiver.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.http.duplex.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class BeamableMessage extends OrderedMessage {

    @Override
    public void fireMessageCompleted(@NotNull MessageReceiver receiver) {
        try {
            // The virtual byte limit is the buffered size, so the graph takes no more than the
            // bytes that came.
            receiver.beamableReceived(Scotty.newMaterializer(RamTunnels.wrap(buffer.toByteArray()))
                    .counter()
                    .virtualBytesLimit(buffer.size())
                    .materializeObjectGraph(Beamable.class));
        } catch (IOException e) {
            // fireMessageCompleted declares no IOException, so a failure while materializing
            // surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    void appendNextPacket(@NotNull Packet successor) throws IOException {
        // Data is appended in the order packets are delivered, and the buffer grows with each one;
        // its final size is the byte limit at completion.
        buffer.write(successor.getData().toArray());
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

}
