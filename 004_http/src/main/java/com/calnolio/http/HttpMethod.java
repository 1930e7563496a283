package com.calnolio.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Representation of the HTTP methods
 */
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

    /**
     * Registers this constant under its name for lookup by {@link #of(String)}.
     */
    HttpMethod() {
        // Each constant registers itself while the enum initializes, so the map must already
        // exist; the holder class is what makes METHODS non-null here, since enum constants
        // initialize before the enum's own static fields.
        Registry.METHODS.put(name(), this);
    }

    //                                                                                  U T I L I T Y

    /**
     * Returns the corresponding {@link HttpMethod} for the given {@link String} representation of it. If no
     * {@link HttpMethod} could be determined {@link #UNKNOWN} will be returned.
     * @param method The name of the method to parse.
     * @return The corresponding {@link HttpMethod}, or {@link #UNKNOWN}
     */
    public static @NotNull HttpMethod of(@NotNull String method) {
        return Registry.of(method);
    }

    /**
     * Registry to efficiently resolve a {@link String} representation of {@link HttpMethod} to its corresponding enum
     * constant.
     */
    private static final class Registry {

        public static @NotNull HttpMethod of(@NotNull String method) {
            // Lookup ignores surrounding whitespace and case, so " get " resolves to GET; anything
            // not registered, including an empty string, yields UNKNOWN.
            return METHODS.getOrDefault(method.trim().toUpperCase(Locale.ROOT), UNKNOWN);
        }

        /**
         * The actual registry.
         */
        private static final Map<String, HttpMethod> METHODS = new HashMap<>();

    }

}
