/* Stand-in for com.calnolio.base (not available): a writable list. */
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A writable, ordered list that keeps duplicates; not thread-safe. */
public final class WList<T> implements RList<T> {

  private final List<T> elements = new ArrayList<>();

  private WList() {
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

  @Override
  public T last() {
    return Lists.last(elements);
  }

  @Override
  public boolean isEmpty() {
    return elements.isEmpty();
  }

  @Override
  @NotNull
  public Iterator<T> iterator() {
    return Collections.unmodifiableList(elements).iterator();
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || Lists.contentEquals(elements, obj);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    return elements.toString();
  }
}
