/* Stand-in for com.calnolio.base (not available): adapters from JDK collections. */
package com.calnolio.base.collection;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/** Views of JDK collections as this library's types. */
public final class JdkCollectionBridge {

  private JdkCollectionBridge() {
  }

  /** A live, read-only view: later changes to the iterable show through. */
  @NotNull
  public static <T> ObjectIterable<T> asYdkObjectIterable(@NotNull Iterable<? extends T> iterable) {
    return () -> {
      Iterator<? extends T> iterator = iterable.iterator();
      return new Iterator<T>() {
        @Override
        public boolean hasNext() {
          return iterator.hasNext();
        }

        @Override
        public T next() {
          return iterator.next();
        }
      };
    };
  }
}
