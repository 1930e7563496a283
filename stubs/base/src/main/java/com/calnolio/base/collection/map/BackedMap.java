/* Stand-in for com.calnolio.base (not available): shared code of the map classes. */
package com.calnolio.base.collection.map;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A map backed by a java.util.Map; equal to any RMap with the same keys and values. */
abstract class BackedMap<K, V> implements RMap<K, V> {

  final Map<K, V> map;

  BackedMap(Map<K, V> map) {
    this.map = map;
  }

  @Override
  public V get(K key) {
    V value = map.get(key);
    if (value == null && !map.containsKey(key)) {
      throw new NoSuchElementException("no value for key " + key);
    }
    return value;
  }

  @Override
  @Nullable
  public V getOrNull(K key) {
    return map.get(key);
  }

  @Override
  public V getOrDefault(K key, @NotNull Supplier<? extends V> defaultValue) {
    return map.containsKey(key) ? map.get(key) : defaultValue.get();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  @NotNull
  public Iterator<Entry<K, V>> iterator() {
    Iterator<Map.Entry<K, V>> iterator = Collections.unmodifiableMap(map).entrySet().iterator();
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public Entry<K, V> next() {
        Map.Entry<K, V> entry = iterator.next();
        return new Entry<>(entry.getKey(), entry.getValue());
      }
    };
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof RMap<?, ?> other)) {
      return false;
    }
    int count = 0;
    for (Entry<?, ?> entry : other) {
      count++;
      Object key = entry.key();
      if (!map.containsKey(key) || !Objects.equals(map.get(key), entry.value())) {
        return false;
      }
    }
    return count == map.size();
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
