package com.calnolio.http.duplex._message;

import com.calnolio.http.duplex.MessageSender;
import com.calnolio.http.websocket.WWebSocket;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An internal type that provides information about pending outgoing messages.
 */
public abstract class AbstractMessageSender implements MessageSender {
	
	/**
	 * Called when the underlying WebSocket has connected.
	 * @param ws the WebSocket object
	 */
	public abstract void webSocketConnected(@NotNull WWebSocket ws);
	
	/**
	 * Called when the underlying WebSocket has closed or failed.
	 */
	public abstract void webSocketDisconnected();
	
	/**
	 * Called when a confirmation was received from the other end for a sent
	 * message.
	 * 
	 * @param confirmation the confirmation packet
	 */
	public abstract void confirmationReceived(@NotNull Packet confirmation);
	
	/**
	 * Writes a confirmation for a received packet.
	 * 
	 * @param packet the packet to send the confirmation for
	 */
	public abstract void sendConfirmation(@NotNull Packet packet);

	/**
	 * Destroys this message sender.
	 */
	public abstract void destroy();

	/**
	 * Returns the number of packets that have yet to be confirmed by the other
	 * end, including unfinished messages.
	 * 
	 * @return see above
	 */
	public abstract int getPendingPacketCount();

	/**
	 * Returns the full name of the WebSocket implementation class used to send
	 * out packets, or null if no connection is open.
	 * @return see above
	 */
	public abstract @Nullable String getWebSocketClassName();

	/**
	 * Returns the total number of outgoing packets, including confirmations,
	 * that have been transferred since the beginning of this
	 * {@link AbstractMessageSender}'s existence.
	 * 
	 * @return see above
	 */
	public abstract long getTransferredPacketCount();

	/**
	 * Returns the currently configured packet confirmation timeout.
	 * 
	 * @return see above
	 */
	public abstract long getPacketConfirmationTimeout();
	
	/**
	 * Trims a buffer to its first length bytes. When length equals b.length the same array is
	 * returned, not a copy, so callers must not treat the result as independent of b. Example: a
	 * 10-byte array with length 4 yields a new 4-byte array holding bytes 0 to 3.
	 */
	public static byte[] compact(byte[] b, int length) {
		// The assert runs only with assertions enabled; otherwise a larger length fails in
		// System.arraycopy and a negative one at the allocation.
		assert(length <= b.length);
		if (length == b.length) {
			return b;
		}
		
		byte[] result = new byte[length];
		System.arraycopy(b, 0, result, 0, length);
		return result;
	}
}
