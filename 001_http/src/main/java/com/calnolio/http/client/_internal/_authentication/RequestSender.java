package com.calnolio.http.client._internal._authentication;

import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Sends a request, with the authentication an {@link Authenticator} put on it, to the given URI.
 */
@FunctionalInterface
public interface RequestSender<T, R extends ExecutionResponse<T>, REQ extends ExecutableRequest<T, R, REQ>> {

    /**
     * Sends to the given URI, which the caller passes separately from the request's own URI.
     */
    @NotNull
    CompletableFuture<R> send(@NotNull REQ request, @NotNull URI uri) throws ClientException;
}
