/* Stand-in for com.calnolio.base (not available): an immutable map that Scotty can beam. */
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable map whose entries iterate in the order they were given; equal to any RMap with the
 * same keys and values.
 */
public final class IMap<K, V> extends BackedMap<K, V> implements RMap<K, V>, Beamable {

  @SuppressWarnings("rawtypes")
  public static final BeamInfo<IMap> BEAM_INFO = BeamInfo.of(IMap.class, 1, 3);

  private static final IMap<?, ?> EMPTY = new IMap<>(Map.of());

  private IMap(Map<K, V> map) {
    super(map);
  }

  /** The empty map. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <K, V> IMap<K, V> of() {
    return (IMap<K, V>) EMPTY;
  }

  /** A map of the given entries in their order; of entries with equal keys the last one wins. An IMap is returned as it is. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <K, V> IMap<K, V> ofAll(@NotNull ObjectIterable<? extends RMap.Entry<? extends K, ? extends V>> entries) {
    if (entries instanceof IMap<?, ?>) {
      // Immutable, so sharing it under wider key and value types is safe.
      return (IMap<K, V>) entries;
    }
    Map<K, V> copy = new LinkedHashMap<>();
    for (RMap.Entry<? extends K, ? extends V> entry : entries) {
      copy.put(entry.key(), entry.value());
    }
    return wrap(copy);
  }

  /** Collects the elements into a map, in encounter order; of elements with equal keys the last one wins. */
  @NotNull
  public static <T, K, V> Collector<T, ?, IMap<K, V>> collector(
      @NotNull Function<? super T, ? extends K> keyMapper,
      @NotNull Function<? super T, ? extends V> valueMapper) {
    return Collector.<T, Map<K, V>, IMap<K, V>>of(
        LinkedHashMap::new,
        (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
        (left, right) -> {
          left.putAll(right);
          return left;
        },
        IMap::wrap);
  }

  private static <K, V> IMap<K, V> wrap(Map<K, V> map) {
    return map.isEmpty() ? of() : new IMap<>(Collections.unmodifiableMap(map));
  }

  @Override
  @NotNull
  public BeamId beamId() {
    return BEAM_INFO.beamId();
  }
}
