/* Stand-in for com.calnolio.base (not available): thrown where the code should never get to. */
package com.calnolio.base.sugar;

import org.jetbrains.annotations.NotNull;

/** Thrown on a path that can't be reached unless there is a bug. */
public class ShouldNeverHappenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ShouldNeverHappenException() {
    super("This should never happen");
  }

  public ShouldNeverHappenException(@NotNull String message) {
    super(message);
  }

  public ShouldNeverHappenException(@NotNull Throwable cause) {
    super("This should never happen", cause);
  }
}
