/* Stand-in for com.calnolio.base (not available): a universally unique identifier. */
package com.calnolio.base.misc;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** A 128-bit unique id; toString gives the standard form, e.g. "123e4567-e89b-42d3-a456-426614174000". */
public final class Uuid {

  private final UUID value;

  private Uuid(UUID value) {
    this.value = value;
  }

  /** A new random (version 4) id. */
  @NotNull
  public static Uuid ofRandom() {
    return new Uuid(UUID.randomUUID());
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj instanceof Uuid other && value.equals(other.value));
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value.toString();
  }
}
