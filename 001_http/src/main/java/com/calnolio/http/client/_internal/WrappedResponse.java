/*
 * Adapts a client Response to ExecutionResponse. The Response itself is the value, and the URI,
 * status and headers are forwarded from it.
 */
package com.calnolio.http.client._internal;

import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.Response;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public final class WrappedResponse implements ExecutionResponse<Response> {

    private final Response response;

    public WrappedResponse(Response response) {
        this.response = response;
    }

    @Override
    public Response value() {
        return response;
    }

    @Override
    public @NotNull URI uri() {
        return response.uri();
    }

    @Override
    public @NotNull HttpStatus status() {
        return response.status();
    }

    @Override
    public @NotNull RHttpHeader httpHeader() {
        return response.httpHeader();
    }

    @Override
    public boolean isOk() {
        // Compares by identity with HttpStatus.OK, so any other status counts as not OK.
        return status() == HttpStatus.OK;
    }

    @Override
    public void close() {
        // Closing the wrapper closes the wrapped Response.
        value().close();
    }
}
