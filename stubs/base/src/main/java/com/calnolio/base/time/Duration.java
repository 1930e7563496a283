/* Stand-in for com.calnolio.base (not available): a length of time. */
package com.calnolio.base.time;

import org.jetbrains.annotations.NotNull;

/** An immutable length of time in whole seconds; it may be zero or negative. */
public final class Duration {

  private final long seconds;

  private Duration(long seconds) {
    this.seconds = seconds;
  }

  /** A duration of the given number of seconds. */
  @NotNull
  public static Duration of(long seconds) {
    return new Duration(seconds);
  }

  @NotNull
  public java.time.Duration toJavaDuration() {
    return java.time.Duration.ofSeconds(seconds);
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj instanceof Duration other && seconds == other.seconds);
  }

  @Override
  public int hashCode() {
    return Long.hashCode(seconds);
  }

  /** For example "10s". */
  @Override
  public String toString() {
    return seconds + "s";
  }
}
