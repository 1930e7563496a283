/* Stand-in for com.calnolio.base (not available): entry point of the Scotty binary serializer. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.underthehood.Transporter;
import java.io.IOException;
import org.jetbrains.annotations.NotNull;

/**
 * Writes beamable objects to bytes ("beaming") and reads them back ("materializing").
 *
 * <p>Besides registered {@link Beamable} types (see {@code ScottysAgent}), Scotty handles
 * {@link String}, {@code IByteList}, {@code IList} and {@code IMap} itself.
 */
public final class Scotty {

  private Scotty() {
  }

  /**
   * Beams an object graph to bytes.
   *
   * @throws IllegalArgumentException if the graph holds a value that cannot be beamed
   */
  public static byte @NotNull [] beam(@NotNull TransporterSettings.Version version,
      @NotNull TransporterSettings.Encoding encoding, @NotNull Beamable beamable) {
    return Transporter.beam(version, encoding, beamable);
  }

  /**
   * Materializes the object graph that makes up all of {@code data}.
   *
   * @throws IOException if the data is malformed, has trailing bytes or does not hold a
   *     {@code type}
   */
  public static <T> @NotNull T materialize(byte @NotNull [] data, @NotNull Class<T> type)
      throws IOException {
    return Transporter.materialize(RamTunnels.wrap(data), Long.MAX_VALUE, true, type);
  }

  /** Creates a materializer that reads one object graph from {@code tunnel}. */
  public static @NotNull SafeMaterializer newMaterializer(@NotNull RByteTunnel tunnel) {
    return new SafeMaterializer(tunnel);
  }
}
