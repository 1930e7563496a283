/* Stand-in for com.calnolio.base (not available): a writable map. */
package com.calnolio.base.collection.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A writable map that keeps its entries in insertion order; not thread-safe. */
public final class WMap<K, V> implements RMap<K, V> {

  private final Map<K, V> map = new LinkedHashMap<>();

  private WMap() {
  }

  /** A new, empty map. */
  @NotNull
  public static <K, V> WMap<K, V> of() {
    return new WMap<>();
  }

  /** Sets the value of the key, replacing any value it had. */
  public void force(K key, V value) {
    map.put(key, value);
  }

  /** Adds the key with its value; a value the key already had is replaced. */
  public void inject(K key, V value) {
    map.put(key, value);
  }

  /** Removes the key, if present. */
  public void absent(K key) {
    map.remove(key);
  }

  /** Adds the key with the supplier's value if the key is not present yet. */
  public void present(K key, @NotNull Supplier<? extends V> value) {
    presentReturningValue(key, value);
  }

  /** Like {@link #present}, and returns the key's value: the one it had, or the one just added. */
  public V presentReturningValue(K key, @NotNull Supplier<? extends V> value) {
    if (map.containsKey(key)) {
      return map.get(key);
    }
    V newValue = value.get();
    map.put(key, newValue);
    return newValue;
  }

  @Override
  public V get(K key) {
    return Maps.get(map, key);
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
    return Maps.entries(map);
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || Maps.contentEquals(map, obj);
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
