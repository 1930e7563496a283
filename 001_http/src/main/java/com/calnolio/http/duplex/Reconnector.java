package com.calnolio.http.duplex;

import com.calnolio.http.Backoff;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.websocket.ExceptionHandler;

import java.time.Duration;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * Drives the reconnect loop for a single {@link DuplexConnection}.
 *
 * <p>Whenever {@link DuplexConnection.ReconnectAction#reconnect()} throws a {@link ClientException}, the result is
 * reported to the configured {@link ExceptionHandler#exceptionReconnecting}: a {@code true} return keeps the loop
 * going after the wait defined by the {@link Backoff} for the failure count, a {@code false} return stops it.</p>
 *
 * <p>Only a {@link ClientException} is reported to the handler; anything else propagates to the caller. The clock
 * and sleeper are injectable.</p>
 */
final class Reconnector {

    @NotNull
    private final ExceptionHandler exceptionHandler;
    @NotNull
    private final Backoff backoff;
    @NotNull
    private final LongSupplier clock;
    @NotNull
    private final Sleeper sleeper;

    Reconnector(final @NotNull ExceptionHandler exceptionHandler, final @NotNull Backoff backoff) {
        this(exceptionHandler, backoff, System::nanoTime, Thread::sleep);
    }

    Reconnector(
            final @NotNull ExceptionHandler exceptionHandler,
            final @NotNull Backoff backoff,
            final @NotNull LongSupplier clock,
            final @NotNull Sleeper sleeper) {
        this.exceptionHandler = exceptionHandler;
        this.backoff = backoff;
        this.clock = clock;
        this.sleeper = sleeper;
    }

    /**
     * Runs the reconnect loop on the calling thread. If interrupted while waiting for the next attempt, the loop
     * stops and the interrupt status is restored.
     */
    void reconnectLoop(final @NotNull DuplexConnection.ReconnectAction reconnectAction) {
        // The outage is measured from here, so it includes the time spent in the first failed
        // attempt.
        final long firstAttemptNanos = this.clock.getAsLong();
        int failureCount = 0;
        while (true) {
            try {
                reconnectAction.reconnect();
                return;
            } catch (final ClientException e) {
                failureCount++;
                // The delay is picked before the handler runs, so the handler sees the same delay
                // it will get.
                final Duration delay = this.backoff.delayForFailure(failureCount);
                final long attemptEndNanos = this.clock.getAsLong();
                final ReconnectAttempt attempt = new ReconnectAttempt(
                        failureCount, Duration.ofNanos(attemptEndNanos - firstAttemptNanos), delay);
                if (!this.exceptionHandler.exceptionReconnecting(e, attempt)) {
                    return;
                }
                // The time spent in the handler counts towards the delay.
                final Duration elapsed = Duration.ofNanos(this.clock.getAsLong() - attemptEndNanos);
                final Duration wait = delay.minus(elapsed);
                if (wait.compareTo(Duration.ZERO) > 0) {
                    try {
                        this.sleeper.sleep(wait);
                    } catch (final InterruptedException interrupted) {
                        // The interrupt flag is restored so the caller can see that the thread was
                        // interrupted.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Pause between reconnect attempts; {@link Thread#sleep(Duration)} by default.
     */
    @FunctionalInterface
    interface Sleeper {
        void sleep(@NotNull Duration duration) throws InterruptedException;
    }
}
