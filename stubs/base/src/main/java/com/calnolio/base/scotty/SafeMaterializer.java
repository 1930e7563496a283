/* Stand-in for com.calnolio.base (not available): reads one beamed object graph from a tunnel. */
package com.calnolio.base.scotty;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.scotty.underthehood.Transporter;
import java.io.IOException;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

/**
 * Reads one object graph from a tunnel, reading no more bytes than the graph takes.
 */
public final class SafeMaterializer {

  private final @NotNull RByteTunnel tunnel;
  private long bytesLimit = Long.MAX_VALUE;

  SafeMaterializer(@NotNull RByteTunnel tunnel) {
    this.tunnel = Objects.requireNonNull(tunnel, "tunnel");
  }

  /** Counts the bytes read. This stand-in always counts; the count backs the limit. */
  public @NotNull SafeMaterializer counter() {
    return this;
  }

  /** Makes {@link #materializeObjectGraph} fail once more than {@code limit} bytes are read. */
  public @NotNull SafeMaterializer virtualBytesLimit(long limit) {
    if (limit < 0) {
      throw new IllegalArgumentException("negative limit: " + limit);
    }
    this.bytesLimit = limit;
    return this;
  }

  /**
   * Reads the object graph.
   *
   * @throws IOException if the data is malformed or truncated, the byte limit is passed, or the
   *     graph is not a {@code type}
   */
  public <T> @NotNull T materializeObjectGraph(@NotNull Class<T> type) throws IOException {
    return Transporter.materialize(tunnel, bytesLimit, false, type);
  }
}
