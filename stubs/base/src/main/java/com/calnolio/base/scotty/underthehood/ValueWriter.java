/* Stand-in for com.calnolio.base (not available): writes the fields of one beamed object. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.Beamable;
import java.io.DataOutputStream;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the fields of one object, in the order of its {@link BeamableDef}; each call must match
 * the type of the next field.
 */
public final class ValueWriter {

  private final @NotNull BeamableDef<?> def;
  private final @NotNull DataOutputStream out;
  private final int depth;
  private int next;

  ValueWriter(@NotNull BeamableDef<?> def, @NotNull DataOutputStream out, int depth) {
    this.def = def;
    this.out = out;
    this.depth = depth;
  }

  public @NotNull ValueWriter writeLong(long value) throws IOException {
    nextField(Types.LONG);
    out.writeLong(value);
    return this;
  }

  public @NotNull ValueWriter writeBoolean(boolean value) throws IOException {
    nextField(Types.BOOLEAN);
    out.writeBoolean(value);
    return this;
  }

  public @NotNull ValueWriter writeBeamable(@Nullable Beamable value) throws IOException {
    Class<?> fieldClass = nextField(null).type().javaClass;
    if (value != null && !fieldClass.isInstance(value)) {
      throw new IllegalArgumentException(def + ": field " + def.fields.get(next - 1).name()
          + " is a " + fieldClass.getName() + ", not a " + value.getClass().getName());
    }
    Transporter.writeValue(out, value, depth + 1);
    return this;
  }

  /** Moves to the next field, which must be of type {@code primitive} or, if null, beamable. */
  private BeamableDef.@NotNull Field nextField(@Nullable Types primitive) {
    if (next >= def.fields.size()) {
      throw new IllegalStateException(def + ": all " + next + " fields already written");
    }
    BeamableDef.Field field = def.fields.get(next);
    if (primitive != null ? field.type() != primitive : field.type().javaClass == null) {
      throw new IllegalStateException(def + ": field " + field.name() + " is of type " + field.type());
    }
    next++;
    return field;
  }

  void finish() {
    if (next != def.fields.size()) {
      throw new IllegalStateException(
          def + ": wrote " + next + " of " + def.fields.size() + " fields");
    }
  }
}
