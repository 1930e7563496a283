/* Stand-in for com.calnolio.base (not available): the field types of beamable definitions. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a field in a {@link BeamableDef}: a primitive constant of this class, or the
 * {@code type} of a {@code BeamInfo} for a beamable value.
 */
public final class Types {

  /** A {@code long}, 8 bytes. */
  public static final Types LONG = new Types("long", null, null);

  /** A {@code boolean}, 1 byte. */
  public static final Types BOOLEAN = new Types("boolean", null, null);

  private final @NotNull String name;
  final @Nullable BeamId beamId;
  /** The Java class of a beamable type; null for primitives. */
  final @Nullable Class<?> javaClass;

  private Types(@NotNull String name, @Nullable BeamId beamId, @Nullable Class<?> javaClass) {
    this.name = name;
    this.beamId = beamId;
    this.javaClass = javaClass;
  }

  /** The type of a beamable value; used by {@code BeamInfo}. */
  public static @NotNull Types beamable(@NotNull BeamId beamId, @NotNull Class<?> javaClass) {
    return new Types(javaClass.getName(), beamId, javaClass);
  }

  @Override
  public String toString() {
    return name;
  }
}
