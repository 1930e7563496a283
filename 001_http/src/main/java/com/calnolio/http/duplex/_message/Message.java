package com.calnolio.http.duplex._message;

import com.calnolio.http.duplex.MessageReceiver;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An internal type that represents received messages.
 */
public interface Message {
	
	/**
	 * Returns whether this {@link Message} is complete.
	 * 
	 * @return see above
	 */
	boolean isComplete();
	
	/**
	 * Appends a {@link Packet} to this {@link Message}.
	 * 
	 * @param packet the packet to append
	 * @throws IOException if the packet could not be appended
	 */
	void append(@NotNull Packet packet) throws IOException;
	
	/**
	 * Fires the {@link MessageReceiver} callback, if any, for the creation of
	 * this message.
	 * 
	 * @param receiver the receiver object
	 */
	void fireMessageCreated(@NotNull MessageReceiver receiver);

	/**
	 * Fires the appropriate {@link MessageReceiver} callback for the complete
	 * message.
	 * 
	 * @param receiver the {@link MessageReceiver} to fire the callback on for
	 *            this message.
	 */
	void fireMessageCompleted(@NotNull MessageReceiver receiver);
}
