package com.calnolio.http.duplex._message;

import com.calnolio.http.duplex.MessageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Message} that contains an ordered byte array consisting of one or
 * more {@link Packet} objects.
 */
public final class ByteArrayMessage extends OrderedMessage {

	private final ByteArrayOutputStream buffer;
		
	/**
	 * Creates a <code>ByteArrayMessage</code>.
	 */
	public ByteArrayMessage() {
		buffer = new ByteArrayOutputStream();
	}

	@Override
	public void appendNextPacket(@NotNull Packet packet) throws IOException {
		buffer.write(packet.getData().toArray());
	}
	
	@Override
	public void fireMessageCompleted(@NotNull MessageReceiver receiver) {
		// toByteArray returns a fresh copy, so the receiver owns the array and later writes to
		// buffer cannot change it.
		byte[] bytes = buffer.toByteArray();
		
		receiver.byteArrayReceived(bytes);
		try {
			buffer.close();
		} catch (IOException e) {
			//never thrown anyway
			throw new IllegalStateException(e);
		}
	}
}
