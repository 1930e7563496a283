/* Stand-in for com.calnolio.base (not available): shared code of the list classes. */
package com.calnolio.base.collection.list;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A list backed by a java.util.List; equal to any RList with equal elements in the same order. */
abstract class BackedList<T> implements RList<T> {

  final List<T> elements;

  BackedList(List<T> elements) {
    this.elements = elements;
  }

  @Override
  public T last() {
    if (elements.isEmpty()) {
      throw new NoSuchElementException("the list is empty");
    }
    return elements.get(elements.size() - 1);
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
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof RList<?> other)) {
      return false;
    }
    Iterator<?> mine = elements.iterator();
    Iterator<?> theirs = other.iterator();
    while (mine.hasNext() && theirs.hasNext()) {
      if (!Objects.equals(mine.next(), theirs.next())) {
        return false;
      }
    }
    return !mine.hasNext() && !theirs.hasNext();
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
