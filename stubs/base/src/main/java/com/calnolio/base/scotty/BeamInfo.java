/* Stand-in for com.calnolio.base (not available): the id and Java class of a beamable type. */
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.Types;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

/**
 * Binds a beamable Java class to its {@link BeamId}. Each beamable type keeps one in a
 * {@code BEAM_INFO} constant.
 *
 * @param <T> the beamable type
 */
public final class BeamInfo<T> {

  /** The field type of this beamable, for {@code BeamableDef.field}. */
  public final @NotNull Types type;

  private final @NotNull Class<T> javaClass;
  private final @NotNull BeamId beamId;

  private BeamInfo(@NotNull Class<T> javaClass, int group, int part) {
    this.javaClass = Objects.requireNonNull(javaClass, "javaClass");
    this.beamId = new BeamId(group, part);
    this.type = Types.beamable(beamId, javaClass);
  }

  /** Creates the info of a beamable class. */
  public static <T> @NotNull BeamInfo<T> of(@NotNull Class<T> javaClass, int group, int part) {
    return new BeamInfo<>(javaClass, group, part);
  }

  /** Creates the info of a beamable enum, whose constants are beamed by name. */
  public static <T extends Enum<T> & BeamableEnum> @NotNull BeamInfo<T> ofEnum(
      @NotNull Class<T> javaClass, int group, int part) {
    return new BeamInfo<>(javaClass, group, part);
  }

  public @NotNull BeamId beamId() {
    return beamId;
  }

  /**
   * Checks that {@code object} is a non-null instance of this type.
   *
   * @throws IllegalArgumentException if it is not
   */
  public void validate(T object) {
    if (!javaClass.isInstance(object)) {
      throw new IllegalArgumentException(
          "Not a " + javaClass.getName() + ": " + (object == null ? "null" : object.getClass().getName()));
    }
  }

  @Override
  public String toString() {
    return "BeamInfo[" + javaClass.getName() + ", " + beamId + "]";
  }
}
