/* Stand-in for com.calnolio.base (not available): adapters between JDK streams and tunnels. */
package com.calnolio.base.io;

import com.calnolio.base.io.bytes.RByteTunnel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Converts between JDK I/O streams and this library's tunnels. */
public final class JdkIoBridge {

  private JdkIoBridge() {
  }

  /** A tunnel reading the stream; closing the tunnel closes the stream. The name shows in toString. */
  @NotNull
  public static RByteTunnel asYdkRByteTunnel(@NotNull InputStream in, @NotNull String name) {
    return new InputStreamTunnel(in, name);
  }

  /** A stream reading the tunnel; closing the stream closes the tunnel. */
  @NotNull
  public static InputStream asInputStream(@NotNull RByteTunnel tunnel) {
    return new TunnelInputStream(tunnel);
  }

  private static final class InputStreamTunnel implements RByteTunnel {

    private final InputStream in;
    private final String name;

    private InputStreamTunnel(InputStream in, String name) {
      this.in = in;
      this.name = name;
    }

    @Override
    public int read(@NotNull ByteBuffer target) throws IOException {
      if (!target.hasRemaining()) {
        return 0;
      }
      // InputStream.read blocks until at least one byte is available, then reads what it can.
      if (target.hasArray()) {
        int count = in.read(target.array(), target.arrayOffset() + target.position(), target.remaining());
        if (count > 0) {
          target.position(target.position() + count);
        }
        return count;
      }
      byte[] chunk = new byte[Math.min(target.remaining(), 8192)];
      int count = in.read(chunk);
      if (count > 0) {
        target.put(chunk, 0, count);
      }
      return count;
    }

    @Override
    public byte @NotNull [] readRemaining() throws IOException {
      return in.readAllBytes();
    }

    @Override
    public void close() throws IOException {
      in.close();
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private static final class TunnelInputStream extends InputStream {

    private final RByteTunnel tunnel;

    private TunnelInputStream(RByteTunnel tunnel) {
      this.tunnel = tunnel;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      int count = read(one, 0, 1);
      return count < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte @NotNull [] bytes, int offset, int length) throws IOException {
      Objects.checkFromIndexSize(offset, length, bytes.length);
      if (length == 0) {
        return 0;
      }
      ByteBuffer target = ByteBuffer.wrap(bytes, offset, length);
      int count;
      do {
        count = tunnel.read(target);
      } while (count == 0);
      return count;
    }

    @Override
    public void close() throws IOException {
      tunnel.close();
    }
  }
}
