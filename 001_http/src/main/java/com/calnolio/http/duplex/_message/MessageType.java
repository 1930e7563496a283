package com.calnolio.http.duplex._message;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

/**
 * Specifies the transfer semantics of a message.
 */
@EnhancedBySuperJava
public enum MessageType implements BeamableEnum {
	/** A byte array. */  
	BYTE_ARRAY,
	
	/** A stream of bytes delivered through a tunnel. */
	BYTE_TUNNEL,

	/** A serialized Scotty Beamable. */
	BEAMABLE,

	/**
	 * Used internally to acknowledge known packet IDs.
	 */
	CONFIRMATION;

	/**
	 * @exclude
	 */
	public static final BeamInfo<MessageType> BEAM_INFO =
		BeamInfo.ofEnum(MessageType.class, 779, 3733);

	/**
	 * The id comes from BEAM_INFO, whose group 779 and part 3733 must match the registration in
	 * _ScottysAgent, or received packets cannot resolve this type.
	 */
	@GeneratedBySuperJava
	public BeamId beamId() {
		return BEAM_INFO.beamId();
	}

}
