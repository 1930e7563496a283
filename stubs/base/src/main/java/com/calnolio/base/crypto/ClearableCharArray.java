/* Stand-in for com.calnolio.base (not available): characters that are wiped when closed. */
package com.calnolio.base.crypto;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** A char array holding a secret, to be used in try-with-resources: close() overwrites every char with '\0'. */
public final class ClearableCharArray implements AutoCloseable {

  private final char[] chars;

  ClearableCharArray(char @NotNull [] chars) {
    this.chars = chars;
  }

  /** The array itself, not a copy: it is cleared on close, so keep a copy if needed longer. */
  public char @NotNull [] array() {
    return chars;
  }

  @Override
  public void close() {
    Arrays.fill(chars, '\0');
  }
}
