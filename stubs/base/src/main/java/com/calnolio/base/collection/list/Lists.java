/* Stand-in for com.calnolio.base (not available): shared code of the list classes. */
package com.calnolio.base.collection.list;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

final class Lists {

  private Lists() {
  }

  static <T> T last(List<T> elements) {
    if (elements.isEmpty()) {
      throw new NoSuchElementException("the list is empty");
    }
    return elements.get(elements.size() - 1);
  }

  /** Equal when the other is an RList with equal elements in the same order. */
  static boolean contentEquals(List<?> elements, Object other) {
    if (!(other instanceof RList<?> otherList)) {
      return false;
    }
    Iterator<?> mine = elements.iterator();
    Iterator<?> theirs = otherList.iterator();
    while (mine.hasNext() && theirs.hasNext()) {
      if (!Objects.equals(mine.next(), theirs.next())) {
        return false;
      }
    }
    return !mine.hasNext() && !theirs.hasNext();
  }
}
