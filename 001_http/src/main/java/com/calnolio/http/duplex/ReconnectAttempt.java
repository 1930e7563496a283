package com.calnolio.http.duplex;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of a single failed reconnect attempt, passed to
 * {@link com.calnolio.http.websocket.ExceptionHandler#exceptionReconnecting} so that handlers can decide whether
 * to keep reconnecting and how to log the situation.
 */
public final class ReconnectAttempt {

    private final int failureCount;
    @NotNull
    private final Duration outageDuration;
    @NotNull
    private final Duration nextDelay;

    /**
     * failureCount is 1-based; the outage is measured from the start of the first attempt. For
     * example, if three attempts fail over 4.5 s, the values are failureCount 3 and outageDuration
     * 4.5 s.
     */
    ReconnectAttempt(final int failureCount, final @NotNull Duration outageDuration, final @NotNull Duration nextDelay) {
        this.failureCount = failureCount;
        this.outageDuration = outageDuration;
        this.nextDelay = nextDelay;
    }

    /**
     * The number of consecutive reconnect attempts that have failed so far (starting with {@code 1}).
     */
    public int getFailureCount() {
        return this.failureCount;
    }

    /**
     * How long the connection has been unavailable, measured from the start of the first reconnect attempt up to
     * the moment of this failure.
     */
    @NotNull
    public Duration getOutageDuration() {
        return this.outageDuration;
    }

    /**
     * The delay before the next reconnect attempt, as defined by the configured {@link com.calnolio.http.Backoff}.
     */
    @NotNull
    public Duration getNextDelay() {
        return this.nextDelay;
    }

    @Override
    public @NotNull String toString() {
        return "ReconnectAttempt{failureCount=" + this.failureCount
                + ", outageDuration=" + this.outageDuration
                + ", nextDelay=" + this.nextDelay + "}";
    }
}
