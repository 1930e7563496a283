/*
 * Holds a fixed snapshot of a request's method, URI, parameters, headers and content length, for
 * inspection and logging. The constructor turns the caller's JDK map and header into the library's
 * own map, list and header types. After construction nothing in the class changes its fields. The
 * getters return those converted values, and toString prints them all on one line.
 */
package com.calnolio.http.client._internal;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.Request;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class DebugContainerImpl implements Request.DebugContainer {

    private final @NotNull HttpMethod method;
    private final @NotNull URI uri;
    private final @NotNull IMap<String, IList<String>> parameters;
    private final @NotNull ImmutableHeader header;
    private final long contentLength;

    DebugContainerImpl(
            @NotNull HttpMethod method,
            @NotNull URI uri,
            @NotNull Map<String, ? extends List<String>> parameters,
            @NotNull RHttpHeader header,
            long contentLength) {
        this.method = method;
        this.uri = uri;
        // Builds an IMap with one entry per parameter name, whose value is an IList built from the
        // elements of that name's JDK list. The getters therefore hand out the library's list
        // type, not the caller's list.
        this.parameters = parameters.entrySet()
                .stream()
                .collect(IMap.collector(Map.Entry::getKey, e -> IList.ofAll(JdkCollectionBridge.asYdkObjectIterable(e.getValue()))));
        // Wraps the header in ImmutableHeader, which rebuilds its own map from getAll(). This
        // makes the stored header an ImmutableHeader, whatever kind of header the caller passed
        // in.
        this.header = new ImmutableHeader(header);
        this.contentLength = contentLength;
    }

    @Override
    public @NotNull HttpMethod method() {
        return method;
    }

    @Override
    public @NotNull URI uri() {
        return uri;
    }

    @Override
    public @NotNull RMap<String, ? extends RList<String>> parameters() {
        return parameters;
    }

    @Override
    public @NotNull RHttpHeader header() {
        return header;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public String toString() {
        StringBuilder parameterString = new StringBuilder("parameters{");
        // Each entry is written as its key directly followed by its value, then ", ". The last
        // separator is trimmed below.
        for (RMap.Entry<String, IList<String>> parameter : parameters) {
            parameterString.append(parameter.key())
                    .append(parameter.value())
                    .append(", ");
        }

        // The guard is needed because with no parameters the buffer is only "parameters{".
        // Deleting two characters there would cut into that prefix and not remove a separator.
        if (!parameters.isEmpty()) {
            int parameterStringLength = parameterString.length();
            parameterString.delete(parameterStringLength - 2, parameterStringLength);
        }

        parameterString.append("}");

        return "DebugContainerImpl{"
                + "method="
                + method
                + ", uri="
                + uri
                + ", "
                + parameterString
                + ", "
                + header.toString()
                + ", contentLength="
                + contentLength
                + '}';
    }
}
