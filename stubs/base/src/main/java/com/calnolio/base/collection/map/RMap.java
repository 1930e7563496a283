/* Stand-in for com.calnolio.base (not available): read-only view of a map. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a map whose entries iterate in insertion order; the map behind it may be
 * writable (WMap) or immutable (IMap). Two maps are equal when they hold equal keys with equal values.
 */
public interface RMap<K, V> extends ObjectIterable<RMap.Entry<K, V>> {

  /** One key with its value. */
  record Entry<K, V>(K key, V value) {
  }

  /**
   * The value of the key.
   *
   * @throws NoSuchElementException if the map has no such key
   */
  V get(K key);

  /** The value of the key, or null if the map has no such key. */
  @Nullable
  V getOrNull(K key);

  /** The value of the key, empty if the map has no such key (or holds null for it). */
  @NotNull
  default Optional<V> getAsOptional(K key) {
    return Optional.ofNullable(getOrNull(key));
  }

  /** The value of the key, or the supplier's value if the map has no such key; the map is not changed. */
  V getOrDefault(K key, @NotNull Supplier<? extends V> defaultValue);
}
