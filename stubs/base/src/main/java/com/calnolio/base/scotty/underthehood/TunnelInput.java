/* Stand-in for com.calnolio.base (not available): counted, exact reads from a byte tunnel. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.io.bytes.RByteTunnel;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.jetbrains.annotations.NotNull;

/**
 * Reads exactly the bytes asked for from a tunnel (never more), counting them against a limit.
 */
final class TunnelInput {

  private static final int CHUNK = 1 << 16;

  private final @NotNull RByteTunnel tunnel;
  private final long limit;
  private final ByteBuffer scratch = ByteBuffer.allocate(8);
  private long count;

  TunnelInput(@NotNull RByteTunnel tunnel, long limit) {
    this.tunnel = tunnel;
    this.limit = limit;
  }

  int readByte() throws IOException {
    return fill(1).get() & 0xFF;
  }

  int readInt() throws IOException {
    return fill(4).getInt();
  }

  long readLong() throws IOException {
    return fill(8).getLong();
  }

  /** Reads a length: a non-negative int. */
  int readLength() throws IOException {
    int length = readInt();
    if (length < 0) {
      throw new IOException("bad length " + length);
    }
    return length;
  }

  /** Reads {@code n} bytes, growing the array as the bytes arrive, so a bad length fails early. */
  byte @NotNull [] readBytes(int n) throws IOException {
    byte[] result = new byte[Math.min(n, CHUNK)];
    int filled = 0;
    while (true) {
      readFully(ByteBuffer.wrap(result, filled, result.length - filled));
      filled = result.length;
      if (filled == n) {
        return result;
      }
      result = Arrays.copyOf(result, (int) Math.min(n, 2L * filled));
    }
  }

  /** Returns whether the tunnel has no more bytes (reading at most one byte to find out). */
  boolean atEnd() throws IOException {
    ByteBuffer one = ByteBuffer.allocate(1);
    tunnel.read(one);
    return one.position() == 0;
  }

  private ByteBuffer fill(int n) throws IOException {
    scratch.clear().limit(n);
    readFully(scratch);
    return scratch.flip();
  }

  private void readFully(ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      if (buffer.remaining() > limit - count) {
        throw new IOException("Scotty data exceeds the limit of " + limit + " bytes");
      }
      int before = buffer.position();
      tunnel.read(buffer);
      int read = buffer.position() - before;
      if (read <= 0) {
        throw new EOFException("Scotty data is truncated after " + count + " bytes");
      }
      count += read;
    }
  }
}
