/* Stand-in for com.calnolio.base (not available): a sequence of objects with a few query helpers. */
package com.calnolio.base.collection.iterate;

import com.calnolio.base.collection.map.RMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that can be iterated, in a defined order. The derived sequences (filter, map, ...) are
 * computed at once and are read-only.
 */
@FunctionalInterface
public interface ObjectIterable<T> extends Iterable<T> {

  /** A read-only sequence of the given elements (the array is copied). */
  @SafeVarargs
  @NotNull
  static <T> ObjectIterable<T> of(T @NotNull ... elements) {
    return readOnly(new ArrayList<>(Arrays.asList(elements)));
  }

  @NotNull
  default ObjectIterable<T> filter(@NotNull Predicate<? super T> predicate) {
    List<T> result = new ArrayList<>();
    for (T element : this) {
      if (predicate.test(element)) {
        result.add(element);
      }
    }
    return readOnly(result);
  }

  @NotNull
  default <R> ObjectIterable<R> map(@NotNull Function<? super T, ? extends R> mapper) {
    List<R> result = new ArrayList<>();
    for (T element : this) {
      result.add(mapper.apply(element));
    }
    return readOnly(result);
  }

  /** Maps each element to a sequence and concatenates those sequences in order. */
  @NotNull
  default <R> ObjectIterable<R> flatMap(@NotNull Function<? super T, ? extends ObjectIterable<? extends R>> mapper) {
    List<R> result = new ArrayList<>();
    for (T element : this) {
      for (R mapped : mapper.apply(element)) {
        result.add(mapped);
      }
    }
    return readOnly(result);
  }

  /** Maps each element to a map entry; a map built from the result keeps the last entry of a key. */
  @NotNull
  default <K, V> ObjectIterable<RMap.Entry<K, V>> mapToMapEntry(
      @NotNull Function<? super T, ? extends K> keyMapper,
      @NotNull Function<? super T, ? extends V> valueMapper) {
    List<RMap.Entry<K, V>> result = new ArrayList<>();
    for (T element : this) {
      result.add(new RMap.Entry<>(keyMapper.apply(element), valueMapper.apply(element)));
    }
    return readOnly(result);
  }

  /** Runs the elements through the collector, in order. */
  default <R, A> R collect(@NotNull Collector<? super T, A, R> collector) {
    A container = collector.supplier().get();
    BiConsumer<A, ? super T> accumulator = collector.accumulator();
    for (T element : this) {
      accumulator.accept(container, element);
    }
    return collector.finisher().apply(container);
  }

  /** A new array of the given component type holding the elements in order. */
  @SuppressWarnings("unchecked")
  default T @NotNull [] toArray(@NotNull Class<T> componentType) {
    List<T> elements = new ArrayList<>();
    forEach(elements::add);
    return elements.toArray((T[]) Array.newInstance(componentType, elements.size()));
  }

  @Nullable
  default T firstOrNull() {
    Iterator<T> iterator = iterator();
    return iterator.hasNext() ? iterator.next() : null;
  }

  /** The first element, empty if there is none or if it is null. */
  @NotNull
  default Optional<T> firstAsOptional() {
    return Optional.ofNullable(firstOrNull());
  }

  default boolean isEmpty() {
    return !iterator().hasNext();
  }

  private static <T> ObjectIterable<T> readOnly(List<T> elements) {
    List<T> view = Collections.unmodifiableList(elements);
    return view::iterator;
  }
}
