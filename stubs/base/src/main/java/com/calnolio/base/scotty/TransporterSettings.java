/* Stand-in for com.calnolio.base (not available): the format settings passed to Scotty.beam. */
package com.calnolio.base.scotty;

/**
 * The wire format settings of {@link Scotty#beam}.
 */
public final class TransporterSettings {

  private TransporterSettings() {
  }

  /** The wire format version; it is written into the header and checked when reading. */
  public enum Version {
    V9(9);

    private final int code;

    Version(int code) {
      this.code = code;
    }

    /** Returns the version number written into the header. */
    public int code() {
      return code;
    }
  }

  /** The encoding of the beamed data. */
  public enum Encoding {
    BINARY
  }
}
