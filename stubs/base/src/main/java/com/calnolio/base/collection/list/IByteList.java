/* Stand-in for com.calnolio.base (not available): an immutable list of bytes that Scotty can beam. */
package com.calnolio.base.collection.list;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** An immutable sequence of bytes; equal to another IByteList with the same bytes. */
public final class IByteList implements Beamable {

  public static final BeamInfo<IByteList> BEAM_INFO = BeamInfo.of(IByteList.class, 1, 1);

  private static final IByteList EMPTY = new IByteList(new byte[0]);

  private final byte[] bytes;

  private IByteList(byte[] bytes) {
    this.bytes = bytes;
  }

  /** A list of the given bytes (the array is copied). */
  @NotNull
  public static IByteList of(byte @NotNull ... bytes) {
    return bytes.length == 0 ? EMPTY : new IByteList(bytes.clone());
  }

  /** Reads the tunnel to its end and returns what was read; the tunnel is not closed. */
  @NotNull
  public static IByteList ofRemaining(@NotNull RByteTunnel tunnel) throws IOException {
    byte[] read = tunnel.readRemaining();
    return read.length == 0 ? EMPTY : new IByteList(read);
  }

  /** A new array with the bytes. */
  public byte @NotNull [] toArray() {
    return bytes.clone();
  }

  @Override
  @NotNull
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj instanceof IByteList other && Arrays.equals(bytes, other.bytes));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return Arrays.toString(bytes);
  }
}
