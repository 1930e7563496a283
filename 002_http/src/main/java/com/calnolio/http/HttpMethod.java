/*
 * Parses method names into constants: input is trimmed and upper-cased with Locale.ROOT, so " get
 * " yields GET and any unlisted name yields UNKNOWN.
 */
package com.calnolio.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS,
    UNKNOWN,
    CONNECT,
    PATCH;

    private static final class Lookup {
        private static final Map<String, HttpMethod> byName = new HashMap<>();

        @NotNull public static HttpMethod of(@NotNull String string) {
            return byName.getOrDefault(string.trim().toUpperCase(Locale.ROOT), UNKNOWN);
        }
    }

    private HttpMethod() {
        // Each constant registers itself here; the map lives in a nested holder because an enum
        // constructor cannot use the enum's own static fields.
        Lookup.byName.put(name(), this);
    }

    @NotNull public static HttpMethod of(@NotNull String method) {
        return Lookup.of(method);
    }
}
