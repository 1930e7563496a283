/*
 * Holds an immutable value of five fields (message id, message type, packet id, last-packet flag
 * and byte payload) and moves it over a WWebSocket as one binary message. send encodes the packet
 * with Scotty in V9 binary form, and receive decodes a buffer back into a Packet. The reader
 * constructor and $write must keep the same field order, because decoding positions once at
 * messageId and then reads values in sequence. Equality and hashing cover all five fields.
 */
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

@EnhancedBySuperJava
public final class Packet extends FacelessBeamableValue {

  /**
   * Both constructors validate against this one descriptor and beamId reports it, so packets built
   * directly and decoded packets are checked the same way.
   */
  public static final BeamInfo<Packet> BEAM_INFO = BeamInfo.of(Packet.class, 779, 3718);

  private final long messageId;
  private final MessageType messageType;
  private final long packetId;
  private final boolean lastPacket;
  private final IByteList data;

  @EnhancedBySuperJava
  public Packet(//<editor-fold defaultstate="collapsed" desc="Params">
      long messageId,
      @NotNull MessageType messageType,
      long packetId,
      boolean lastPacket,
      @NotNull IByteList data
      //</editor-fold>
  ) {
    //<editor-fold defaultstate="collapsed" desc="Body">
    this.messageId = messageId;
    this.messageType = messageType;
    this.packetId = packetId;
    this.lastPacket = lastPacket;
    this.data = data;
    // Validation runs only after every field is assigned, so the check sees the complete value.
    BEAM_INFO.validate(this);
    //</editor-fold>
  }

  //<editor-fold defaultstate="collapsed" desc="Attr">
  public long getMessageId() {
    return messageId;
  }

  @NotNull
  public MessageType getMessageType() {
    return messageType;
  }

  public long getPacketId() {
    return packetId;
  }

  public boolean isLastPacket() {
    return lastPacket;
  }

  @NotNull
  public IByteList getData() {
    // Returns the stored list itself, so callers share it with this packet and with its equality
    // and hash.
    return data;
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="serialization">
  @NotNull
  public static Packet receive(@NotNull ByteBuffer data) throws IOException {
    // Reads the whole buffer as one object graph whose root must be a Packet; a graph with
    // another root type fails with a ClassCastException.
    return Scotty.newMaterializer(ParticleTunnels.read(RamTunnels.wrap(data)))
        .materializeObjectGraph(Packet.class);
  }

  /**
   * The whole object is encoded into a byte array first, then wrapped and written as a single
   * binary message that receive can decode in one call.
   */
  public void send(@NotNull WWebSocket connection) throws IOException {
    connection
        .writeBinary(ByteBuffer.wrap(Scotty.beam(TransporterSettings.Version.V9,
            TransporterSettings.Encoding.BINARY, this)));
  }
  //</editor-fold>

  @Override
  @GeneratedBySuperJava
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class is final, so the class comparison accepts exactly the same objects as an
    // instanceof check would.
    if (o != null && getClass() == o.getClass()) {
      Packet packet = (Packet) o;
      return messageId == packet.messageId
          && Objects.equals(messageType, packet.messageType)
          && packetId == packet.packetId
          && lastPacket == packet.lastPacket
          && Objects.equals(data, packet.data);
    }
    return false;
  }

  @Override
  @GeneratedBySuperJava
  public int hashCode() {
    // The hash uses the same five fields as equals, so equal packets always get equal hashes.
    return Objects.hash(messageId, messageType, packetId, lastPacket, data);
  }

  @GeneratedBySuperJava
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }

  /**
   * Decoding constructor: the superclass reads its part first, then the fields are read in
   * declaration order, and the result is validated once all are set.
   */
  @GeneratedBySuperJava
  protected Packet(BeamableObjectReader reader) throws IOException {
    super(reader);
    // Positioning happens only at the first field, so the remaining reads depend on the values
    // following one after another, exactly as $write emits them.
    ValueReader valueReader = reader.position("messageId");
    messageId = valueReader.readLong();
    messageType = valueReader.readBeamable(MessageType.class);
    packetId = valueReader.readLong();
    lastPacket = valueReader.readBoolean();
    data = valueReader.readBeamable(IByteList.class);
    reader.validate(this, BEAM_INFO);
  }

  @GeneratedBySuperJava
  protected static void $write(Packet packet, ValueWriter writer) throws IOException {
    // The write order must match the read order in the reader constructor exactly. Reordering only
    // one side would make decoding assign values to the wrong fields or fail on type.
    writer.writeLong(packet.messageId)
        .writeBeamable(packet.messageType)
        .writeLong(packet.packetId)
        .writeBoolean(packet.lastPacket)
        .writeBeamable(packet.data);
  }
}
