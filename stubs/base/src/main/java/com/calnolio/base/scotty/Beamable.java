/* Stand-in for com.calnolio.base (not available): an object that the Scotty serializer can beam. */
package com.calnolio.base.scotty;

import org.jetbrains.annotations.NotNull;

/**
 * An object that Scotty can write and read back; its beam id names its registered definition.
 */
public interface Beamable {

  @NotNull
  BeamId beamId();
}
