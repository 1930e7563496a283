package com.calnolio.http.duplex._message;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses the message implementation for an incoming packet and decides what happens when a packet
 * cannot be decoded or appended.
 */
public interface MessageFactory {
	
	/**
	 * Creates a new {@link Message} that can handle {@link Packet} objects
	 * of the given packet's {@link MessageType}.
	 *  
	 * @param packet the packet whose type the returned object must be
	 *            able to handle
	 * @return the newly created message
	 */
	@NotNull
	Message createNewMessage(@NotNull Packet packet);
	
	/**
	 * Called to indicate that a {@link Packet} could not be decoded.
	 * The default implementation throws an {@link IllegalStateException}.
	 * 
	 * @param rawData the packet's body data
	 * @param ex the exception
	 */
	default void packetFailed(@NotNull ByteBuffer rawData, @NotNull IOException ex) {
		// The raw data and cause are passed so an override can log or skip the packet; this
		// default makes any undecodable packet fatal.
		throw new IllegalStateException("Could not decode Packet", ex);
	}

	/**
	 * Called when a {@link Packet} could not be appended to a message.
	 * The default implementation throws an {@link IllegalStateException}.
	 * @param message the message that the packet failed to append to
	 * @param packet the packet that could not be appended
	 * @param ex the exception
	 */
	default void messageAppendFailed(@NotNull Message message, @NotNull Packet packet, @NotNull IOException ex) {
		// An override can choose to drop the packet instead; this default makes append failures
		// fatal.
		throw new IllegalStateException("Could not append packet", ex);
	}
}
