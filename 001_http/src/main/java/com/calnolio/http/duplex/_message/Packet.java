package com.calnolio.http.duplex._message;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.http.websocket.WWebSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Packet} is a chunk of data that is sent as one unit through a
 * {@link WWebSocket}.
 */
@EnhancedBySuperJava
public final class Packet extends FacelessBeamableValue {
	/**
	 * messageId groups packets into one message; packetId counts from 0 within it, matching
	 * OrderedMessage's initial expectation.
	 */
	private final long messageId;
	private final MessageType messageType;
	private final long packetId;
	private final boolean lastPacket;
	private final IByteList data;

	/**
	 * Creates a new {@link Packet}.
	 * 
	 * @param messageId the message ID of the message this packet is a part of
	 * @param messageType the type of the message
	 * @param packetId the packet ID
	 * @param lastPacket whether this packet is the last of the message
	 * @param data the data payload (can be empty)
	 */
	@EnhancedBySuperJava
	public Packet(long messageId,
		@NotNull MessageType messageType, long packetId,
		boolean lastPacket, @NotNull IByteList data) {
		
		this.messageId = messageId;
		this.messageType = messageType;
		this.packetId = packetId;
		this.lastPacket = lastPacket;
		this.data = data;
		// Runs after every field is set, so validation sees the complete packet.
		BEAM_INFO.validate(this);
	}
	
	public long getMessageId() {
		return messageId;
	}
	
	public @NotNull MessageType getMessageType() {
		return messageType;
	}
	
	public long getPacketId() {
		return packetId;
	}
	
	public boolean isLastPacket() {
		return lastPacket;
	}
	
	public @NotNull IByteList getData() {
		return data;
	}
	
	/**
	 * Creates a new {@link Packet} by deserializing the given {@link ByteBuffer}.
	 *
	 * @param packetData the packet data, with position 0 indicating the
	 *            beginning
	 * @return the new packet
	 * @throws IOException if a packet could not be created from this data
	 */
	public static @NotNull Packet receive(
		@NotNull ByteBuffer packetData) throws IOException {
		return Scotty.newMaterializer(ParticleTunnels.read(RamTunnels.wrap(packetData)))
			.materializeObjectGraph(Packet.class);
	}

	/**
	 * Sends the packet through the given {@link WWebSocket}.
	 *
	 * @param wSocket the socket to use
	 * @throws IOException if the packet cannot be sent
	 */
	public void send(@NotNull WWebSocket wSocket) throws IOException {
		// Version and encoding are fixed here, so the receiving end must read V9 binary output.
		byte[] serialized = Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, this);
		// The whole serialized packet goes out as one binary write.
		wSocket.writeBinary(ByteBuffer.wrap(serialized));
	}
	
	/**
	 * @exclude
	 */
	public static final BeamInfo<Packet> BEAM_INFO =
		BeamInfo.of(Packet.class, 779, 3718);
	@GeneratedBySuperJava
	public BeamId beamId() { return BEAM_INFO.beamId(); }
	
	/**
	 * @exclude
	 */
	@GeneratedBySuperJava
	protected Packet(BeamableObjectReader bor) throws IOException {
		super(bor);
		// Fields are read in the same order $write writes them: messageId, messageType, packetId,
		// lastPacket, data. Changing one side without the other corrupts every packet.
		ValueReader vr0 = bor.position("messageId");
		messageId = vr0.readLong();
		messageType = vr0.readBeamable(MessageType.class);
		packetId = vr0.readLong();
		lastPacket = vr0.readBoolean();
		data = vr0.readBeamable(IByteList.class);
		// Validation runs only after all final fields are assigned.
		bor.validate(this, BEAM_INFO);
	}

	/**
	 * @exclude
	 */
	@GeneratedBySuperJava
	protected static void $write(Packet bo, ValueWriter vw) throws IOException {
		// This order must match the reading constructor and the field list registered in
		// _ScottysAgent.
		vw.writeLong(bo.messageId).writeBeamable(bo.messageType).writeLong(bo.packetId).writeBoolean(bo.lastPacket).writeBeamable(bo.data);
	}

	@Override
	@GeneratedBySuperJava
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		Packet other = (Packet)obj;
		// Equality covers all five fields, including the payload.
		return (messageId == other.messageId && Objects.equals(messageType, other.messageType) && packetId == other.packetId && lastPacket == other.lastPacket && Objects.equals(data, other.data));
	}
	
	@Override
	@GeneratedBySuperJava
	public int hashCode() {
		// Hashes the same five fields as equals, so equal packets always hash alike.
		return Objects.hash(messageId, messageType, packetId, lastPacket, data);
	}
}
