/* Stand-in for com.calnolio.base (not available): base class of beamable values without own fields. */
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import org.jetbrains.annotations.NotNull;

/**
 * Base class of beamable values. It has no fields of its own, so a definition that names it as
 * {@code superClass} beams only its own fields.
 */
public abstract class FacelessBeamableValue implements Beamable {

  /** The beam id of this base class, used as {@code superClass} in definitions. */
  public static final BeamInfo<FacelessBeamableValue> BEAM_INFO =
      BeamInfo.of(FacelessBeamableValue.class, 1, 4);

  protected FacelessBeamableValue() {
  }

  /** Reading constructor; there are no fields of this class to read. */
  protected FacelessBeamableValue(@NotNull BeamableObjectReader reader) {
  }
}
