/* Stand-in for com.calnolio.base (not available): service that supplies beamable definitions. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service (found with {@link java.util.ServiceLoader}) that defines beamable types. Scotty asks
 * each agent once, on first use, for the definitions of all its managed beam ids.
 */
public interface ScottysAgent {

  /** Returns the beam ids ({@code BeamId.asLong()}) that this agent defines. */
  long[] getManagedBeamIds();

  /** Returns the definition of the given beam id, or null if this agent does not know it. */
  @Nullable
  BeamableDef<?> load(long beamId);

  /** Splits a beam id into {@code {group, part}}. */
  static int[] splitBeamId(long beamId) {
    return new int[] {(int) (beamId >>> 32), (int) beamId};
  }

  /**
   * Starts the definition of a beamable type; complete it with the builder methods of
   * {@link BeamableDef} and return it from {@link #load}.
   */
  static <T> @NotNull BeamableDef<T> register(@NotNull BeamInfo<T> info, @NotNull String name) {
    return new BeamableDef<>(info, name);
  }
}
