package com.calnolio.http.duplex._message;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.http.duplex.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Message} that contains a serialized {@link Beamable}.
 */
public final class BeamableMessage extends OrderedMessage {
		
	private final ByteArrayOutputStream buffer;
		
	/**
	 * Creates an empty {@link BeamableMessage}.
	 */
	public BeamableMessage() {
		buffer = new ByteArrayOutputStream();
	}

	@Override
	public void fireMessageCompleted(@NotNull MessageReceiver receiver) {
		try {
			// Packets reach the buffer only in packet ID order, so these bytes are the complete
			// serialized graph in sequence.
			byte[] bytes = buffer.toByteArray();
			// The remote's graph may take no more than the bytes it sent.
			SafeMaterializer sm = Scotty.newMaterializer(RamTunnels.wrap(bytes))
				.counter()
				.virtualBytesLimit(bytes.length);
			Beamable beamable = sm.materializeObjectGraph(Beamable.class);
			
			receiver.beamableReceived(beamable);
		} catch (IOException e) {
			// A graph that cannot be read surfaces as an unchecked exception, because the callback
			// signature allows no checked one.
			throw new IllegalStateException(e);
		}
	}

	@Override
	void appendNextPacket(@NotNull Packet packet) throws IOException {
		buffer.write(packet.getData().toArray());
	}
}
