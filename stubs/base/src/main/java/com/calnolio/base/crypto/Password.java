/* Stand-in for com.calnolio.base (not available): a password that is never shown. */
package com.calnolio.base.crypto;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** An immutable password. Its toString never shows it; two passwords are equal when their chars are. */
public final class Password {

  private final char[] chars;

  private Password(char[] chars) {
    this.chars = chars;
  }

  /** A password of the given chars; it keeps its own copy, so the caller may clear the array. */
  @NotNull
  public static Password of(char @NotNull [] chars) {
    return new Password(chars.clone());
  }

  /** A new copy of the chars, to be closed (and so cleared) once used. */
  @NotNull
  public ClearableCharArray toPlainText() {
    return new ClearableCharArray(chars.clone());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Password other) || chars.length != other.chars.length) {
      return false;
    }
    // Compares every char, so the time taken does not tell how many leading chars match.
    int difference = 0;
    for (int i = 0; i < chars.length; i++) {
      difference |= chars[i] ^ other.chars[i];
    }
    return difference == 0;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(chars);
  }

  @Override
  public String toString() {
    return "Password[hidden]";
  }
}
