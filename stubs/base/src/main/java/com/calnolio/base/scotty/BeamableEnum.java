/* Stand-in for com.calnolio.base (not available): an enum that Scotty beams by constant name. */
package com.calnolio.base.scotty;

/**
 * A {@link Beamable} enum. Its constants are beamed by name, so reordering the constants keeps old
 * data readable; its definition is registered with {@link BeamInfo#ofEnum}.
 */
public interface BeamableEnum extends Beamable {
}
