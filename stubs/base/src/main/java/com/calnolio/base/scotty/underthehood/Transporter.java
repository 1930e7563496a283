/* Stand-in for com.calnolio.base (not available): the binary wire format of Scotty. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.TransporterSettings;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wire format behind {@code Scotty}; not for direct use.
 *
 * <p>Data: header {@code 'S', version (9), encoding (0 = BINARY)}, then one value. A value is a tag
 * byte: 0 null; 1 string (int length, UTF-8 bytes); 2 beamable (long beam id, then its content).
 * Content: IByteList int n, n bytes; IList int n, n values; IMap int n, n key and value pairs;
 * enum its constant name as int length and UTF-8 bytes; a registered type its fields in defined
 * order (long 8 bytes, boolean 1 byte, beamable field a value). Ints and longs are big-endian.
 */
@ApiStatus.Internal
public final class Transporter {

  private static final int MAGIC = 'S';
  private static final int NULL = 0;
  private static final int STRING = 1;
  private static final int BEAMABLE = 2;
  private static final int MAX_DEPTH = 500;

  private Transporter() {
  }

  /** Beams {@code beamable} with a header. */
  public static byte @NotNull [] beam(@NotNull TransporterSettings.Version version,
      @NotNull TransporterSettings.Encoding encoding, @NotNull Beamable beamable) {
    Objects.requireNonNull(beamable, "beamable");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(MAGIC);
      out.writeByte(version.code());
      out.writeByte(encoding.ordinal());
      writeValue(out, beamable, 0);
      out.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Reads a header and one value from {@code tunnel}, reading at most {@code limit} bytes.
   *
   * @param whole whether the value must end the tunnel
   */
  public static <T> @NotNull T materialize(@NotNull RByteTunnel tunnel, long limit, boolean whole,
      @NotNull Class<T> type) throws IOException {
    TunnelInput in = new TunnelInput(tunnel, limit);
    if (in.readByte() != MAGIC || in.readByte() != TransporterSettings.Version.V9.code()
        || in.readByte() != TransporterSettings.Encoding.BINARY.ordinal()) {
      throw new IOException("not Scotty data of version V9, encoding BINARY");
    }
    Object value = readValue(in, 0);
    if (whole && !in.atEnd()) {
      throw new IOException("trailing bytes after the Scotty data");
    }
    if (!type.isInstance(value)) {
      throw new IOException("Scotty data holds " + (value == null ? "null" : "a " + value.getClass().getName())
          + ", not a " + type.getName());
    }
    return type.cast(value);
  }

  @SuppressWarnings("unchecked")
  static void writeValue(@NotNull DataOutputStream out, @Nullable Object value, int depth)
      throws IOException {
    if (depth > MAX_DEPTH) {
      throw new IllegalArgumentException("object graph is nested deeper than " + MAX_DEPTH);
    }
    if (value == null) {
      out.writeByte(NULL);
      return;
    }
    if (value instanceof String s) {
      out.writeByte(STRING);
      writeString(out, s);
      return;
    }
    if (!(value instanceof Beamable beamable)) {
      throw new IllegalArgumentException("not beamable: " + value.getClass().getName());
    }
    BeamId id = beamable.beamId();
    out.writeByte(BEAMABLE);
    out.writeLong(id.asLong());
    if (id.equals(IByteList.BEAM_INFO.beamId()) && value instanceof IByteList list) {
      byte[] bytes = list.toArray();
      out.writeInt(bytes.length);
      out.write(bytes);
    } else if (id.equals(IList.BEAM_INFO.beamId()) && value instanceof IList<?> list) {
      List<Object> elements = new ArrayList<>();
      for (Object element : list) {
        elements.add(element);
      }
      out.writeInt(elements.size());
      for (Object element : elements) {
        writeValue(out, element, depth + 1);
      }
    } else if (id.equals(IMap.BEAM_INFO.beamId()) && value instanceof IMap<?, ?> map) {
      List<RMap.Entry<?, ?>> entries = new ArrayList<>();
      for (RMap.Entry<?, ?> entry : map) {
        entries.add(entry);
      }
      out.writeInt(entries.size());
      for (RMap.Entry<?, ?> entry : entries) {
        writeValue(out, entry.key(), depth + 1);
        writeValue(out, entry.value(), depth + 1);
      }
    } else {
      BeamableDef<?> def = Registry.find(id.asLong());
      if (def == null || !def.javaClass().isInstance(value)) {
        throw new IllegalArgumentException(value.getClass().getName() + " is not registered as beam id " + id);
      }
      if (value instanceof Enum<?> constant) {
        writeString(out, constant.name());
      } else if (def.writer == null) {
        throw new IllegalArgumentException(def + " has no write function");
      } else {
        ValueWriter writer = new ValueWriter(def, out, depth);
        ((BeamableDef.Writer<Object>) def.writer).write(value, writer);
        writer.finish();
      }
    }
  }

  static @Nullable Object readValue(@NotNull TunnelInput in, int depth) throws IOException {
    if (depth > MAX_DEPTH) {
      throw new IOException("Scotty data is nested deeper than " + MAX_DEPTH);
    }
    int tag = in.readByte();
    switch (tag) {
      case NULL:
        return null;
      case STRING:
        return readString(in);
      case BEAMABLE:
        break;
      default:
        throw new IOException("bad value tag " + tag);
    }
    long id = in.readLong();
    try {
      if (id == IByteList.BEAM_INFO.beamId().asLong()) {
        return IByteList.of(in.readBytes(in.readLength()));
      } else if (id == IList.BEAM_INFO.beamId().asLong()) {
        int n = in.readLength();
        List<Object> elements = new ArrayList<>(Math.min(n, 1024));
        for (int i = 0; i < n; i++) {
          elements.add(readValue(in, depth + 1));
        }
        return IList.of(elements.toArray());
      } else if (id == IMap.BEAM_INFO.beamId().asLong()) {
        int n = in.readLength();
        List<RMap.Entry<Object, Object>> entries = new ArrayList<>(Math.min(n, 1024));
        Set<Object> keys = new HashSet<>();
        for (int i = 0; i < n; i++) {
          Object key = readValue(in, depth + 1);
          if (!keys.add(key)) {
            throw new IOException("duplicate map key " + key);
          }
          entries.add(new RMap.Entry<>(key, readValue(in, depth + 1)));
        }
        return entries.stream().collect(IMap.collector(RMap.Entry::key, RMap.Entry::value));
      }
    } catch (RuntimeException e) {
      throw new IOException("bad collection in Scotty data", e);
    }
    BeamableDef<?> def = Registry.find(id);
    if (def == null) {
      throw new IOException("unknown beam id " + BeamId.of(id));
    }
    Class<?> javaClass = def.javaClass();
    if (javaClass.isEnum()) {
      String name = readString(in);
      for (Object constant : javaClass.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(name)) {
          return constant;
        }
      }
      throw new IOException(def + " has no constant " + name);
    }
    if (def.reader == null) {
      throw new IOException(def + " has no read function");
    }
    BeamableObjectReader reader = new BeamableObjectReader(def, in, depth);
    Object value;
    try {
      value = def.reader.read(reader);
    } catch (RuntimeException e) {
      throw new IOException("cannot read " + def, e);
    }
    reader.finish();
    if (!javaClass.isInstance(value)) {
      throw new IOException(def + " read a " + (value == null ? "null" : value.getClass().getName()));
    }
    return value;
  }

  private static void writeString(@NotNull DataOutputStream out, @NotNull String s) throws IOException {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  private static @NotNull String readString(@NotNull TunnelInput in) throws IOException {
    return new String(in.readBytes(in.readLength()), StandardCharsets.UTF_8);
  }
}
