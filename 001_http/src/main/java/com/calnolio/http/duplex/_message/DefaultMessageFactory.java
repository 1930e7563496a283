/*
 * Chooses the Message class from the first packet's MessageType. CONFIRMATION has no case here, so
 * it falls to the default branch and throws.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.sugar.ShouldNeverHappenException;

import org.jetbrains.annotations.NotNull;

/**
 * @exclude
 */
public final class DefaultMessageFactory implements MessageFactory {
	
	@Override
	public @NotNull Message createNewMessage(@NotNull Packet packet) {
		switch (packet.getMessageType()) {
		case BYTE_ARRAY:
			return new ByteArrayMessage();
		case BYTE_TUNNEL:
			return new ByteTunnelMessage();
		case BEAMABLE:
			return new BeamableMessage();
		default:
			throw new ShouldNeverHappenException();
		}
	}
}
