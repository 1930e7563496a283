/*
 * Read-only HTTP header whose map is built once in a constructor and never changed afterwards.
 * Lookups lower-case the requested name, so they find only keys that were stored in lower case.
 */
package com.calnolio.http.client._internal;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.http.RHttpHeader;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class ImmutableHeader implements RHttpHeader {

    private final @NotNull IMap<String, RList<String>> headers;

    ImmutableHeader(@NotNull RHttpHeader copy) {
        // Keys are copied exactly as the source's getAll() returns them, with no lower-casing.
        // With an HttpHeader source they are already lower case.
        headers = IMap.ofAll(copy.getAll().mapToMapEntry(RMap.Entry::key, header -> IList.ofAll(header.value())));
    }

    public ImmutableHeader(@NotNull Map<String, List<String>> parsedHeaders) {
        WMap<String, RList<String>> headersBuilder = WMap.of();
        // Lower-cases each parsed name so that allValues finds it by any casing.
        parsedHeaders.forEach((name, values) -> headersBuilder.inject(name.toLowerCase(Locale.ROOT), IList.ofAll(JdkCollectionBridge.asYdkObjectIterable(values))));
        this.headers = IMap.ofAll(headersBuilder);
    }

    @Override
    public @NotNull Optional<String> firstValue(@NotNull String key) {
        // An absent name maps to an empty list, so the result here is Optional.empty().
        return allValues(key).firstAsOptional();
    }

    @Override
    public @NotNull RList<String> allValues(@NotNull String key) {
        // A name that is missing gets an empty IList, so the result is never null.
        return headers.getOrDefault(key.toLowerCase(Locale.ROOT), IList::of);
    }

    @Override
    public @NotNull RMap<String, RList<String>> getAll() {
        return headers;
    }

    @Override
    public String toString() {
        StringBuilder headersString = new StringBuilder("headers{");
        for (RMap.Entry<String, RList<String>> header : headers) {
            headersString.append(header.key())
                    .append("=")
                    .append(header.value())
                    .append("\n");
        }

        if (!headers.isEmpty()) {
            // drop the trailing line break
            int headerStringLength = headersString.length();
            // Each header line ends in "\n". With two headers the buffer ends in that line break
            // before the closing brace and this removes it; with none there is nothing to trim.
            headersString.delete(headerStringLength - 1, headerStringLength);
        }

        headersString.append("}");
        return headersString.toString();
    }
}
