/*
 * Defines the HTTP methods and parses method names case-insensitively, ignoring surrounding
 * whitespace; any text that matches no constant yields UNKNOWN.
 */
package com.calnolio.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum HttpMethod {

  GET, POST, PUT, DELETE, HEAD, OPTIONS, UNKNOWN, CONNECT;

  @NotNull
  public static HttpMethod of(@NotNull String text) {
    return Lookup.of(text);
  }

  private static final class Lookup {

    private static final Map<String, HttpMethod> byName = new HashMap<>();

    @NotNull
    public static HttpMethod of(@NotNull String text) {
      // For example, " get " becomes "GET" and maps to GET, while "patch" is not in the map and
      // yields UNKNOWN.
      return byName.getOrDefault(text.trim().toUpperCase(Locale.ROOT), HttpMethod.UNKNOWN);
    }

  }

  HttpMethod() {
    // An enum constructor may not read the enum's own non-constant static fields, so the map lives
    // in the nested class, which is initialized on this first access.
    Lookup.byName.put(name(), this);
  }

}
