/* Stand-in for com.calnolio.base (not available): a bounded in-memory pipe between two threads. */
package com.calnolio.base.io.pipe;

import com.calnolio.base.io.bytes.RByteTunnel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Bytes written to the write tunnel come out of the read tunnel in the same order. The buffer between
 * them holds at most the capacity: a writer blocks while it is full, a reader while it is empty. The
 * read tunnel ends once the writer has closed and everything has been read. Once the reader has
 * closed, writing fails.
 */
public final class Pipe {

  private final ReentrantLock lock = new ReentrantLock();
  private final Condition notEmpty = lock.newCondition();
  private final Condition notFull = lock.newCondition();
  private final byte[] buffer;
  /** Index of the oldest unread byte. */
  private int head;
  private int count;
  private boolean writerClosed;
  private boolean readerClosed;

  private final WriteTunnel writeTunnel = new WriteTunnel();
  private final RByteTunnel readTunnel = new ReadTunnel();

  private Pipe(int capacity) {
    this.buffer = new byte[capacity];
  }

  /**
   * A new pipe buffering up to the given number of bytes.
   *
   * @throws IllegalArgumentException if the capacity is not positive
   */
  @NotNull
  public static Pipe of(int capacity) {
    if (capacity <= 0) {
      throw new IllegalArgumentException("capacity must be positive: " + capacity);
    }
    return new Pipe(capacity);
  }

  /** The end to write to; always the same object. */
  @NotNull
  public WriteTunnel writeTunnel() {
    return writeTunnel;
  }

  /** The end to read from; always the same object. */
  @NotNull
  public RByteTunnel readTunnel() {
    return readTunnel;
  }

  /** The writing end of a pipe. */
  public final class WriteTunnel implements Closeable {

    private WriteTunnel() {
    }

    /**
     * Writes all remaining bytes of the source, blocking while the pipe is full, and advances the
     * source's position.
     *
     * @throws IOException if either end has been closed, or if the thread is interrupted while waiting
     */
    public void write(@NotNull ByteBuffer source) throws IOException {
      lock.lock();
      try {
        while (source.hasRemaining()) {
          while (count == buffer.length && !readerClosed && !writerClosed) {
            await(notFull);
          }
          if (writerClosed) {
            throw new IOException("the pipe's write tunnel is closed");
          }
          if (readerClosed) {
            throw new IOException("the pipe's read tunnel is closed");
          }
          int tail = (head + count) % buffer.length;
          int length = Math.min(source.remaining(), Math.min(buffer.length - count, buffer.length - tail));
          source.get(buffer, tail, length);
          count += length;
          notEmpty.signalAll();
        }
      } finally {
        lock.unlock();
      }
    }

    /** Ends the stream: the reader gets what was written and then the end. Closing again has no effect. */
    @Override
    public void close() {
      lock.lock();
      try {
        writerClosed = true;
        notEmpty.signalAll();
        notFull.signalAll();
      } finally {
        lock.unlock();
      }
    }
  }

  private final class ReadTunnel implements RByteTunnel {

    @Override
    public int read(@NotNull ByteBuffer target) throws IOException {
      if (!target.hasRemaining()) {
        return 0;
      }
      lock.lock();
      try {
        while (count == 0 && !writerClosed && !readerClosed) {
          await(notEmpty);
        }
        if (readerClosed) {
          throw new IOException("the pipe's read tunnel is closed");
        }
        if (count == 0) {
          return -1;
        }
        int total = 0;
        while (count > 0 && target.hasRemaining()) {
          int length = Math.min(target.remaining(), Math.min(count, buffer.length - head));
          target.put(buffer, head, length);
          head = (head + length) % buffer.length;
          count -= length;
          total += length;
        }
        notFull.signalAll();
        return total;
      } finally {
        lock.unlock();
      }
    }

    /** Stops reading: unread bytes are dropped and later writes fail. Closing again has no effect. */
    @Override
    public void close() {
      lock.lock();
      try {
        readerClosed = true;
        count = 0;
        notEmpty.signalAll();
        notFull.signalAll();
      } finally {
        lock.unlock();
      }
    }
  }

  private static void await(Condition condition) throws InterruptedIOException {
    try {
      condition.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("interrupted while waiting on the pipe");
    }
  }
}
