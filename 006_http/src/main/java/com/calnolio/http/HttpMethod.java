/*
 * Resolves method names to enum constants through a map that each constant fills as it is
 * constructed.
 */
package com.calnolio.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, UNKNOWN, CONNECT, PATCH;

    HttpMethod() {
        Lookup.methodsByName.put(this.name(), this);
    }

    @NotNull
    public static HttpMethod of(@NotNull String method) {
        return Lookup.of(method);
    }

    /**
     * Nested because an enum constructor cannot read the enum's own static fields; this class is
     * initialized on first use, before the first put.
     */
    private static final class Lookup {
        private static final Map<String, HttpMethod> methodsByName = new HashMap<>();

        @NotNull
        public static HttpMethod of(@NotNull String method) {
            // " get " yields GET; names not registered yield UNKNOWN.
            return methodsByName.getOrDefault(method.trim().toUpperCase(Locale.ROOT),
                    UNKNOWN);
        }
    }
}
