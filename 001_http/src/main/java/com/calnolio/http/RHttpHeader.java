package com.calnolio.http;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.RMap;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Provides read-only access to a HTTP header.
 */
public interface RHttpHeader {

  /**
   * Returns the first value of a HTTP header.
   * @param key The http headers key
   * @return The first entry of the HTTP header value identified by key, or an empty Optional if not found
   */
  @NotNull
  Optional<String> firstValue(@NotNull String key);

  /**
   * Returns all values of a HTTP header.
   * @param key The http headers key.
   * @return The values associated with the specified key, or an empty list if not found.
   */
  @NotNull
  RList<String> allValues(@NotNull String key);

  /**
   * Returns all http headers.
   * @return A map from each HTTP header key to its values.
   */
  @NotNull
  RMap<String, RList<String>> getAll();

}
