/* Stand-in for com.calnolio.base (not available): a writable map. */
package com.calnolio.base.collection.map;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** A writable map that keeps its entries in insertion order; not thread-safe. */
public final class WMap<K, V> extends BackedMap<K, V> implements RMap<K, V> {

  private WMap() {
    super(new LinkedHashMap<>());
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
}
