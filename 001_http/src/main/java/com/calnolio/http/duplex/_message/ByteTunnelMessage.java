/*
 * Streams a message's payload to the receiver as it arrives instead of buffering it: the receiver
 * gets the pipe's read end at creation, and OrderedMessage feeds packets into the write end in
 * packet ID order.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.io.pipe.Pipe;
import com.calnolio.http.duplex.MessageReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public final class ByteTunnelMessage extends OrderedMessage {

	private final Pipe pipe;
	
	public ByteTunnelMessage() {
		this.pipe = Pipe.of(1024);
	}

	@Override
	public void appendNextPacket(@NotNull Packet packet) throws IOException {
		pipe.writeTunnel().write(ByteBuffer.wrap(packet.getData().toArray()));
		// OrderedMessage calls this only in ID order, so the write end is closed after every
		// earlier payload is written, ending the reader's stream.
		if (packet.isLastPacket()) {
			pipe.writeTunnel().close();
		}
	}
	
	@Override
	public void fireMessageCreated(@NotNull MessageReceiver receiver) {
		receiver.tunnelOpened(pipe.readTunnel());
	}
	
	@Override
	public void fireMessageCompleted(@NotNull MessageReceiver receiver) {
		receiver.tunnelClosed(pipe.readTunnel());
	}
}
