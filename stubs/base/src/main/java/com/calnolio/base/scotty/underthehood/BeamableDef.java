/* Stand-in for com.calnolio.base (not available): the registered definition of a beamable type. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The definition of a beamable type: its fields in beaming order and the functions that read and
 * write them. Built with {@link ScottysAgent#register}; an enum needs no fields or functions.
 *
 * @param <T> the beamable type
 */
public final class BeamableDef<T> {

  /** Reads an object from its fields. */
  @FunctionalInterface
  public interface Reader<T> {
    T read(@NotNull BeamableObjectReader reader) throws IOException;
  }

  /** Writes the fields of an object, in the order they are defined. */
  @FunctionalInterface
  public interface Writer<T> {
    void write(T object, @NotNull ValueWriter writer) throws IOException;
  }

  record Field(@NotNull String name, @NotNull Types type) {
  }

  final @NotNull BeamInfo<T> info;
  final @NotNull String name;
  final @NotNull List<Field> fields = new ArrayList<>();
  @Nullable Reader<? extends T> reader;
  @Nullable Writer<? super T> writer;

  BeamableDef(@NotNull BeamInfo<T> info, @NotNull String name) {
    this.info = Objects.requireNonNull(info, "info");
    this.name = Objects.requireNonNull(name, "name");
  }

  /**
   * Names the beamable superclass. Only {@link FacelessBeamableValue}, which has no fields, is
   * supported by this stand-in.
   */
  public @NotNull BeamableDef<T> superClass(@NotNull BeamId superClass) {
    if (!superClass.equals(FacelessBeamableValue.BEAM_INFO.beamId())) {
      throw new IllegalArgumentException(name + ": unsupported superclass " + superClass);
    }
    return this;
  }

  /**
   * Adds the next field.
   *
   * @param flags not used by this stand-in
   */
  public @NotNull BeamableDef<T> field(int flags, @NotNull String fieldName, @NotNull Types type) {
    Objects.requireNonNull(type, "type");
    if (indexOf(fieldName) >= 0) {
      throw new IllegalArgumentException(name + ": duplicate field " + fieldName);
    }
    fields.add(new Field(fieldName, type));
    return this;
  }

  /** Sets the function that reads an object, usually its reading constructor. */
  public @NotNull BeamableDef<T> read(@NotNull Reader<? extends T> reader) {
    this.reader = Objects.requireNonNull(reader, "reader");
    return this;
  }

  /** Sets the function that writes the fields of an object. */
  public @NotNull BeamableDef<T> write(@NotNull Writer<? super T> writer) {
    this.writer = Objects.requireNonNull(writer, "writer");
    return this;
  }

  int indexOf(@NotNull String fieldName) {
    for (int i = 0; i < fields.size(); i++) {
      if (fields.get(i).name().equals(fieldName)) {
        return i;
      }
    }
    return -1;
  }

  @NotNull
  Class<?> javaClass() {
    return Objects.requireNonNull(info.type.javaClass);
  }

  @Override
  public String toString() {
    return name + " " + info.beamId();
  }
}
