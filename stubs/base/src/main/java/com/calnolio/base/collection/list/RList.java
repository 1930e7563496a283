/* Stand-in for com.calnolio.base (not available): read-only view of a list. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.NoSuchElementException;

/**
 * Read-only view of an ordered list; the list behind it may be writable (WList) or immutable (IList).
 * Two lists are equal when they hold equal elements in the same order.
 */
public interface RList<T> extends ObjectIterable<T> {

  /**
   * The last element.
   *
   * @throws NoSuchElementException if the list is empty
   */
  T last();
}
