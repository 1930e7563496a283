/* Stand-in for com.calnolio.base (not available): a source of bytes to read from. */
package com.calnolio.base.io.bytes;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/** A stream of bytes that is read in order until its end; closing it releases what lies behind it. */
public interface RByteTunnel extends Closeable {

  /**
   * Reads into the target, from its position up to its limit, and advances its position. Blocks until
   * at least one byte is available or the end is reached, then reads as many bytes as are available
   * and fit.
   *
   * @return the number of bytes read, 0 only if the target has no room, or -1 at the end
   */
  int read(@NotNull ByteBuffer target) throws IOException;

  /** Reads until the end and returns the bytes read, in a new array. */
  default byte @NotNull [] readRemaining() throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    ByteBuffer buffer = ByteBuffer.wrap(chunk);
    while (read(buffer.clear()) >= 0) {
      result.write(chunk, 0, buffer.position());
    }
    return result.toByteArray();
  }

  @Override
  void close() throws IOException;
}
