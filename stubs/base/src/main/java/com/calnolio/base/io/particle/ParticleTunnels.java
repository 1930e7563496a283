/* Stand-in for com.calnolio.base (not available): reading of particle-framed byte tunnels. */
package com.calnolio.base.io.particle;

import com.calnolio.base.io.bytes.RByteTunnel;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

/**
 * Byte tunnels for particle data. In this stand-in particle data carries no framing of its own, so
 * reading it gives back exactly the bytes of the source tunnel.
 */
public final class ParticleTunnels {

  private ParticleTunnels() {
  }

  /** Returns a tunnel that reads the particle data of {@code source}: here, {@code source} itself. */
  public static @NotNull RByteTunnel read(@NotNull RByteTunnel source) {
    return Objects.requireNonNull(source, "source");
  }
}
