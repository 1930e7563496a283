/* Stand-in for com.calnolio.base (not available): a writable list. */
package com.calnolio.base.collection.list;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/** A writable, ordered list that keeps duplicates; not thread-safe. */
public final class WList<T> extends BackedList<T> implements RList<T> {

  private WList() {
    super(new ArrayList<>());
  }

  /** A new, empty list. */
  @NotNull
  public static <T> WList<T> of() {
    return new WList<>();
  }

  /** Adds the element at the end. */
  public void inject(T element) {
    elements.add(element);
  }
}
