package com.calnolio.http.client._internal._http_client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps a response-body {@link InputStream} and aborts it when no byte has
 * been received within {@code timeout}. Once the timeout elapses the wrapped
 * stream is closed from a separate thread, which unblocks any read the caller
 * is stuck in; that read then fails with a {@link SocketTimeoutException}.
 */
final class ReadTimeoutInputStream extends FilterInputStream {

    private static final Logger LOGGER = LogManager.getLogger(ReadTimeoutInputStream.class);

    /**
     * Shared scheduler used to deliver read timeouts without spawning a thread
     * for every read. Timeout actions are cancelled as soon as the read they
     * guard completes, so they do not pile up even under sustained streaming.
     */
    private static final ScheduledThreadPoolExecutor timeoutExecutor = createTimeoutExecutor();

    /**
     * Runs the (potentially blocking) close of a timed-out body so that the
     * timeout scheduler thread is never stalled.
     */
    private static final Executor closeExecutor = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual()
                    .name("HTTP response read timeout close")
                    .factory());

    /**
     * Timeout actions are queued on the single daemon timer thread; the delay is converted to
     * nanoseconds so sub-second timeouts keep their precision.
     */
    static final Scheduler defaultScheduler = (action, delay) -> timeoutExecutor.schedule(action,
            delay.toNanos(), TimeUnit.NANOSECONDS);

    @NotNull
    private final Duration timeout;

    @NotNull
    private final URI uri;

    @NotNull
    private final Scheduler scheduler;

    /**
     * Written by the timer thread and read by the reading thread, so it must be volatile. Once set
     * it stays true, and every later read fails immediately.
     */
    private volatile boolean timedOut;

    ReadTimeoutInputStream(
            @NotNull InputStream delegate,
            @NotNull Duration timeout,
            @NotNull URI uri,
            @NotNull Scheduler scheduler) {
        super(delegate);
        this.timeout = timeout;
        this.uri = uri;
        this.scheduler = scheduler;
    }

    @Override
    public int read() throws IOException {
        return invokeWithTimeout(super::read);
    }

    @Override
    public int read(final @NotNull byte[] b, final int off, final int len) throws IOException {
        return invokeWithTimeout(() -> super.read(b, off, len));
    }

    @Override
    public long skip(final long n) throws IOException {
        return invokeWithTimeout(() -> super.skip(n));
    }

    /**
     * Arms a fresh timer for every single read or skip, so the timeout measures the time between
     * two reads rather than the whole body. A read that completes, or fails, before the timer
     * fires cancels it in the finally block.
     */
    private <T> T invokeWithTimeout(final @NotNull IoCallable<T> action) throws IOException {
        if (timedOut) {
            throw timeoutException(null);
        }

        // The timer is scheduled before the read starts, because a blocking read gives no chance
        // to arm it afterwards.
        final Future<?> task = scheduler.schedule(this::onTimeout, this.timeout);
        try {
            return action.run();
        } catch (IOException e) {
            // If the stream has been timed out, the body was forcefully closed
            // to unblock a stalled read. Whatever exception the read produced
            // (typically a stream-closed error) is symptomatic, so report the
            // timeout instead.
            throw this.timedOut ? timeoutException(e) : e;
        } finally {
            // The cancel does not interrupt, since the close runs on its own thread anyway. If the
            // timer already fired, the cancel has no effect and timedOut stays set.
            task.cancel(false);
        }
    }

    private void onTimeout() {
        this.timedOut = true;
        // toSeconds truncates, so a 1500 ms timeout is logged as 1 second, and a sub-second
        // timeout is logged as 0 seconds.
        LOGGER.warn("No data received for %d seconds from %s, the response body is closed."
                .formatted(this.timeout.toSeconds(), this.uri));
        // Closing from the scheduler thread could stall the shared timeout executor.
        closeExecutor.execute(this::closeBody);
    }

    private void closeBody() {
        try {
            // Closes the wrapped stream directly rather than this filter, so a stream that is
            // already timed out is not routed through invokeWithTimeout again.
            this.in.close();
        } catch (final IOException | RuntimeException e) {
            LOGGER.warn("Closing the timed-out response body failed", e);
        }
    }

    private @NotNull SocketTimeoutException timeoutException(final IOException cause) {
        final SocketTimeoutException timeoutException = new SocketTimeoutException(
                "Read timed out: no data received for %d seconds from %s".formatted(this.timeout.toSeconds(), this.uri));
        if (cause != null) {
            timeoutException.initCause(cause);
        }
        return timeoutException;
    }

    /**
     * A single thread is enough here, because each timeout action only flags the stream and hands
     * the close off to another executor.
     */
    private static @NotNull ScheduledThreadPoolExecutor createTimeoutExecutor() {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                1, daemonThreadFactory("HTTP response read timeout"));
        // Cancelled timeout actions must leave the queue immediately, otherwise
        // they would accumulate for the whole timeout span.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static @NotNull ThreadFactory daemonThreadFactory(final @NotNull String namePrefix) {
        return runnable -> {
            // Every thread gets the same name, which is acceptable with a pool of one.
            final Thread thread = new Thread(runnable, namePrefix);
            // The timer thread is a daemon, so it never keeps the JVM alive.
            thread.setDaemon(true);
            return thread;
        };
    }

    @FunctionalInterface
    interface Scheduler {

        @NotNull
        Future<?> schedule(@NotNull Runnable action, @NotNull Duration delay);
    }

    @FunctionalInterface
    private interface IoCallable<T> {

        T run() throws IOException;
    }
}
