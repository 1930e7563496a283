/* Stand-in for com.calnolio.base (not available): reads the fields of one beamed object. */
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the fields of one object in the order of its {@link BeamableDef}, starting at the field
 * given to {@link BeamableObjectReader#position}; each call must match the type of the next field.
 */
public final class ValueReader {

  private final @NotNull BeamableDef<?> def;
  private final @NotNull TunnelInput in;
  private final int depth;
  int next;

  ValueReader(@NotNull BeamableDef<?> def, @NotNull TunnelInput in, int depth) {
    this.def = def;
    this.in = in;
    this.depth = depth;
  }

  public long readLong() throws IOException {
    nextField(Types.LONG);
    return in.readLong();
  }

  public boolean readBoolean() throws IOException {
    nextField(Types.BOOLEAN);
    int b = in.readByte();
    if (b != 0 && b != 1) {
      throw new IOException(def + ": bad boolean value " + b);
    }
    return b == 1;
  }

  /**
   * Reads a beamable value (null if null was beamed).
   *
   * @throws IOException if the data is malformed or the value is not a {@code type}
   */
  public <T> @Nullable T readBeamable(@NotNull Class<T> type) throws IOException {
    BeamableDef.Field field = nextField(null);
    Object value = Transporter.readValue(in, depth + 1);
    if (value != null && !(field.type().javaClass.isInstance(value) && type.isInstance(value))) {
      throw new IOException(def + ": field " + field.name() + " holds a "
          + value.getClass().getName() + ", not a " + type.getName());
    }
    return type.cast(value);
  }

  /** Moves to the next field, which must be of type {@code primitive} or, if null, beamable. */
  private BeamableDef.@NotNull Field nextField(@Nullable Types primitive) {
    if (next >= def.fields.size()) {
      throw new IllegalStateException(def + ": all " + next + " fields already read");
    }
    BeamableDef.Field field = def.fields.get(next);
    if (primitive != null ? field.type() != primitive : field.type().javaClass == null) {
      throw new IllegalStateException(def + ": field " + field.name() + " is of type " + field.type());
    }
    next++;
    return field;
  }
}
