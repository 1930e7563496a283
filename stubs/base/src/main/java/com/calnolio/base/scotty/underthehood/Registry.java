/* Stand-in for com.calnolio.base (not available): the beamable definitions of all ScottysAgents. */
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the definitions of all {@link ScottysAgent} services, loaded on first use (from module
 * {@code provides} or {@code META-INF/services} on the class path).
 */
final class Registry {

  private static volatile Map<Long, BeamableDef<?>> defs;

  private Registry() {
  }

  static @Nullable BeamableDef<?> find(long beamId) {
    Map<Long, BeamableDef<?>> d = defs;
    if (d == null) {
      synchronized (Registry.class) {
        d = defs;
        if (d == null) {
          defs = d = load();
        }
      }
    }
    return d.get(beamId);
  }

  private static @NotNull Map<Long, BeamableDef<?>> load() {
    Map<Long, BeamableDef<?>> map = new HashMap<>();
    for (ScottysAgent agent : ServiceLoader.load(ScottysAgent.class, ScottysAgent.class.getClassLoader())) {
      for (long id : agent.getManagedBeamIds()) {
        BeamableDef<?> def = agent.load(id);
        if (def == null || def.info.beamId().asLong() != id) {
          throw new IllegalStateException(
              agent.getClass().getName() + " gives no definition for beam id " + BeamId.of(id));
        }
        BeamableDef<?> old = map.putIfAbsent(id, def);
        if (old != null && old.javaClass() != def.javaClass()) {
          throw new IllegalStateException("beam id " + BeamId.of(id) + " is defined twice: " + old + ", " + def);
        }
      }
    }
    return Map.copyOf(map);
  }
}
