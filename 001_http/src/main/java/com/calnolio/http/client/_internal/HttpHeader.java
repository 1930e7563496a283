/*
 * Mutable, case-insensitive store of HTTP header values, keyed by the lower-cased name and keeping
 * every value in the order it was appended. Both writes and reads lower-case the name first, so
 * "Content-Type" and "content-type" are the same header.
 */
package com.calnolio.http.client._internal;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.http.WHttpHeader;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class HttpHeader implements WHttpHeader {

    @Override
    public @NotNull WHttpHeader force(@NotNull String key, @NotNull String value) {
        // Drops every existing value under the name, then appends, so exactly one value is left.
        valuesByName.absent(key.toLowerCase(Locale.ROOT));
        return append(key, value);
    }

    @Override
    public @NotNull WHttpHeader append(@NotNull String key, @NotNull String value) {
        String lowerCaseKey = key.toLowerCase(Locale.ROOT);
        WList<String> values = valuesByName.getOrNull(lowerCaseKey);
        // The list is created only when a value is about to be added, so each stored list holds at
        // least one value.
        if (values == null) {
            values = WList.of();
            valuesByName.inject(lowerCaseKey, values);
        }

        values.inject(value);
        return this;
    }

    /* state */
    private final @NotNull WMap<@NotNull String, @NotNull WList<@NotNull String>> valuesByName = WMap.of();

    @Override
    public @NotNull Optional<String> firstValue(@NotNull String key) {
        String lowerCaseKey = key.toLowerCase(Locale.ROOT);
        // Returns empty when the name is absent; otherwise returns the first value in append
        // order.
        return valuesByName.getAsOptional(lowerCaseKey).map(RList::firstOrNull);
    }

    @Override
    public @NotNull RList<String> allValues(@NotNull String key) {
        // An unknown name gets a new empty list, and that list is not stored in the map.
        return valuesByName.getOrDefault(key.toLowerCase(Locale.ROOT), WList::of);
    }

    @Override
    public @NotNull RMap<String, RList<String>> getAll() {
        // Only the map itself is new. Its values are the same lists this header keeps, so later
        // appends show through the returned lists.
        WMap<String, RList<String>> copy = WMap.of();
        valuesByName.forEach(entry -> copy.force(entry.key(), entry.value()));
        return copy;
    }
}
