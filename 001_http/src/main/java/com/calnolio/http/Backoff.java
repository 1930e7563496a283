package com.calnolio.http;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to different Backoff strategies
 */
public final class Backoff {

    /**
     * No {@link Backoff}; fail immediately
     */
    public static final Backoff NONE = new Backoff(Duration.ZERO, Duration.ZERO, 1);

    /**
     * The delay after the first failure
     */
    @NotNull
    private final Duration initialDelay;

    /**
     * The maximum amount of time to wait per failure
     */
    @NotNull
    private final Duration maxDelay;

    /**
     * The increase in {@link #initialDelay} per failure
     */
    private final double multiplier;

    /**
     * Private so every instance comes either from NONE or through the checks in exponential.
     */
    private Backoff(@NotNull Duration initialDelay,
                    @NotNull Duration maxDelay,
                    double multiplier) {
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.multiplier = multiplier;
    }

    /**
     * Create a new exponential {@link Backoff} strategy.
     * Note that no jitter or other randomising elements are added.
     *
     * @param initialDelay The delay after the first failure
     * @param maxDelay     The maximum amount of time to wait per failure
     * @param multiplier   The increase in {@code initialDelay} per failure. Must be at least {@code 1}
     * @return a new {@link Backoff} strategy
     */
    @NotNull
    public static Backoff exponential(@NotNull Duration initialDelay, @NotNull Duration maxDelay, double multiplier) {

        // A zero or negative initial delay is rejected; only NONE carries a zero delay.
        if (initialDelay.isNegative() || initialDelay.isZero()) {
            throw new IllegalArgumentException("initialDelay must be positive: " + initialDelay);
        }

        // maxDelay may equal initialDelay, which gives a constant delay for every failure.
        if (maxDelay.compareTo(initialDelay) < 0) {
            throw new IllegalArgumentException("maxDelay must not be less than initialDelay: " + maxDelay);
        }

        // A multiplier below 1 would make delays shrink with each failure.
        if (multiplier < 1) {
            throw new IllegalArgumentException("multiplier must be at least 1: " + multiplier);
        }

        return new Backoff(initialDelay, maxDelay, multiplier);
    }

    /**
     * Calculate a {@link Duration} to sleep based on the number of previously encountered failures
     *
     * @param failures The number of previous failures
     * @return a {@link Duration} to sleep
     */
    @NotNull
    public Duration delayForFailure(int failures) {

        // The first failure and any count of zero or less use the initial delay unchanged; e.g.
        // 100ms initial, multiplier 2, failures 3 gives 100 * 2^2 = 400ms.
        final double delayNanos = initialDelay.toNanos() * Math.pow(multiplier, Math.max(failures - 1, 0));

        // Comparing as a double before converting keeps a large failure count, whose product can
        // exceed the long range, from overflowing; such values return maxDelay.
        if (delayNanos >= maxDelay.toNanos()) {
            return maxDelay;
        }

        return Duration.ofNanos((long) delayNanos);
    }

    @Override
    @NotNull
    public String toString() {
        return "Backoff{" +
                "initialDelay=" + initialDelay +
                ", maxDelay=" + maxDelay +
                ", multiplier=" + multiplier +
                '}';
    }
}
