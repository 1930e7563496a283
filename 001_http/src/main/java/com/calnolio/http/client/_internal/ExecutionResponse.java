/*
 * Result of running a request: a value of type T along with the final URI, status and headers,
 * plus an isOk check. It is AutoCloseable so it can be used in try-with-resources.
 */
package com.calnolio.http.client._internal;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.ClientException;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public interface ExecutionResponse<T> extends AutoCloseable {

    T value() throws ClientException;

    @NotNull URI uri();

    @NotNull HttpStatus status();

    @NotNull RHttpHeader httpHeader();

    boolean isOk();

    /**
     * No-op by default; implementations that hold resources override it.
     */
    @Override
    default void close() {
        //do nothing
    }
}
