/*
 * Tells Scotty how to read and write Packet and MessageType: it lists the beam IDs it manages and
 * builds a definition when one of them is requested.
 */
package com.calnolio.http.duplex._message;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/**
 * @exclude
 */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {
	/** {@inheritDoc} */
	public long[] getManagedBeamIds() {
		return new long[] {3345779527302L, 3345779527317L};
	}

	/** {@inheritDoc} */
	public BeamableDef<?> load(long beamIdNum) {
		// Only group 779 is handled here, the group named in both Packet.BEAM_INFO and
		// MessageType.BEAM_INFO; any other group returns null.
		int[] parts = ScottysAgent.splitBeamId(beamIdNum);
		int group = parts[0];
		int partId = parts[1];
		if (group != 779) return null;
		switch (partId) {
		case 3718:
			// The fields are listed in the same order that Packet's reader constructor and $write
			// use, so keep all three in step when Packet's fields change.
			return ScottysAgent.register(Packet.BEAM_INFO, "Packet")
				.superClass(FacelessBeamableValue.BEAM_INFO.beamId())
				.field(0, "messageId", Types.LONG)
				.field(0, "messageType", MessageType.BEAM_INFO.type)
				.field(0, "packetId", Types.LONG)
				.field(0, "isLastPacket", Types.BOOLEAN)
				.field(0, "data", IByteList.BEAM_INFO.type)
				.read(Packet::new)
				.write((packet, vw) -> Packet.$write(packet, vw));
		case 3733:
			return ScottysAgent.register(MessageType.BEAM_INFO, "MessageType");
		default:
			// An unknown part ID within group 779 also returns null.
			return null;
		}
	}
}
