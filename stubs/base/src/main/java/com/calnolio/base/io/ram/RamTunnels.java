/* Stand-in for com.calnolio.base (not available): tunnels reading from memory. */
package com.calnolio.base.io.ram;

import com.calnolio.base.io.bytes.RByteTunnel;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/** Tunnels over bytes held in memory; they never block, and closing them has no effect. */
public final class RamTunnels {

  private RamTunnels() {
  }

  /** An empty tunnel, at its end from the start. */
  @NotNull
  public static RByteTunnel of() {
    return wrap(new byte[0]);
  }

  /** A tunnel reading the array, without copying it. */
  @NotNull
  public static RByteTunnel wrap(byte @NotNull [] bytes) {
    return new BufferTunnel(ByteBuffer.wrap(bytes));
  }

  /**
   * A tunnel reading the buffer from its position to its limit, without copying it: reading advances
   * the buffer's own position.
   */
  @NotNull
  public static RByteTunnel wrap(@NotNull ByteBuffer buffer) {
    return new BufferTunnel(buffer);
  }

  private static final class BufferTunnel implements RByteTunnel {

    private final ByteBuffer source;

    private BufferTunnel(ByteBuffer source) {
      this.source = source;
    }

    @Override
    public int read(@NotNull ByteBuffer target) {
      if (!target.hasRemaining()) {
        return 0;
      }
      if (!source.hasRemaining()) {
        return -1;
      }
      int count = Math.min(source.remaining(), target.remaining());
      target.put(source.slice(source.position(), count));
      source.position(source.position() + count);
      return count;
    }

    @Override
    public byte @NotNull [] readRemaining() {
      byte[] result = new byte[source.remaining()];
      source.get(result);
      return result;
    }

    @Override
    public void close() {
      // nothing to release
    }
  }
}
