/* Stand-in for com.calnolio.base (not available): gives a reading constructor access to its fields. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;

/**
 * Passed to the reading constructor of a beamable object to read its fields.
 */
public final class BeamableObjectReader {

  private final @NotNull BeamableDef<?> def;
  private final @NotNull ValueReader values;

  BeamableObjectReader(@NotNull BeamableDef<?> def, @NotNull TunnelInput in, int depth) {
    this.def = def;
    this.values = new ValueReader(def, in, depth);
  }

  /**
   * Returns the reader positioned at the named field; it reads that field and the following ones
   * in order. Fields are read in their defined order, so this must be the next unread field.
   */
  public @NotNull ValueReader position(@NotNull String fieldName) {
    int index = def.indexOf(fieldName);
    if (index < 0) {
      throw new IllegalArgumentException(def + ": no field " + fieldName);
    }
    if (index != values.next) {
      throw new IllegalStateException(def + ": field " + fieldName + " is not the next unread field");
    }
    return values;
  }

  /**
   * Checks the object just read: all its fields were read and it is a valid {@code info} object.
   *
   * @throws IOException if it is not
   */
  public <T> void validate(T object, @NotNull BeamInfo<T> info) throws IOException {
    if (!info.beamId().equals(def.info.beamId())) {
      throw new IllegalStateException(def + ": validated as " + info);
    }
    finish();
    try {
      info.validate(object);
    } catch (IllegalArgumentException e) {
      throw new IOException(def + ": invalid object read", e);
    }
  }

  void finish() throws IOException {
    if (values.next != def.fields.size()) {
      throw new IOException(def + ": read " + values.next + " of " + def.fields.size() + " fields");
    }
  }
}
