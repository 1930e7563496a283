/* Stand-in for com.calnolio.base (not available): shared code of the map classes. */
package com.calnolio.base.collection.map;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

final class Maps {

  private Maps() {
  }

  static <K, V> V get(Map<K, V> map, K key) {
    V value = map.get(key);
    if (value == null && !map.containsKey(key)) {
      throw new NoSuchElementException("no value for key " + key);
    }
    return value;
  }

  static <K, V> Iterator<RMap.Entry<K, V>> entries(Map<K, V> map) {
    Iterator<Map.Entry<K, V>> iterator = Collections.unmodifiableMap(map).entrySet().iterator();
    return new Iterator<>() {
      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public RMap.Entry<K, V> next() {
        Map.Entry<K, V> entry = iterator.next();
        return new RMap.Entry<>(entry.getKey(), entry.getValue());
      }
    };
  }

  /** Equal when the other is an RMap with the same keys, each with an equal value. */
  static boolean contentEquals(Map<?, ?> map, Object other) {
    if (!(other instanceof RMap<?, ?> otherMap)) {
      return false;
    }
    int count = 0;
    for (RMap.Entry<?, ?> entry : otherMap) {
      count++;
      Object key = entry.key();
      if (!map.containsKey(key) || !Objects.equals(map.get(key), entry.value())) {
        return false;
      }
    }
    return count == map.size();
  }
}
