/* Stand-in for com.calnolio.base (not available): the id of a registered beamable type. */
package com.calnolio.base.scotty;

/**
 * A beam id: a group and a part id, packed into one long as {@code group << 32 | part}.
 */
public record BeamId(int group, int part) {

  public long asLong() {
    return ((long) group << 32) | (part & 0xFFFFFFFFL);
  }

  public static BeamId of(long beamId) {
    return new BeamId((int) (beamId >>> 32), (int) beamId);
  }
}
