/*
 * Collects everything a client request needs before it is sent: headers, query parameters,
 * timeouts, content length, proxy, retry and redirect policy, and an authenticator. build() copies
 * those settings into a new RequestImpl, and send() runs that RequestImpl. Because the builder
 * keeps its own state, each build() or send() creates a separate RequestImpl from whatever is set
 * at that moment. getDebugData() takes a snapshot of the method, URI, parameters, headers and
 * content length.
 */
package com.calnolio.http.client._internal;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.WHttpHeader;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.http.client._internal._http_client.RequestImpl;
import com.calnolio.http.client._internal._proxy.Proxies;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RequestBuilder implements Request {

    /* state */
    private final @NotNull WHttpHeader headers = new HttpHeader();
    /**
     * One list of values per name; a later parameter() call with the same name replaces the
     * earlier list.
     */
    private final @NotNull Map<String, List<String>> parameters = new HashMap<>();
    private final @NotNull URI uri;
    private final @NotNull HttpMethod method;
    private final @Nullable Supplier<@NotNull RByteTunnel> bodySupplier;
    /**
     * -1 is the value passed on when contentLength is never called.
     */
    private long contentLength = -1L;
    private ProxySettings proxySettings = Proxies.NO_PROXY;
    private RedirectBehavior redirectBehavior = RedirectBehavior.NO_DOWNGRADE;
    /**
     * The default callback returns false for every status, error and attempt, so nothing is
     * retried unless a callback is set.
     */
    private @NotNull RetryCallback retryCallback = (status, e, attempt) -> false;
    private @Nullable Duration timeout;
    private @Nullable Duration connectTimeout;
    private @Nullable ServerAuthenticator authenticator;

    public RequestBuilder(
            @NotNull URI uri,
            @NotNull HttpMethod method,
            @Nullable Supplier<@NotNull RByteTunnel> bodySupplier) {
        this.uri = uri;
        this.method = method;
        this.bodySupplier = bodySupplier;
    }

    @Override
    public @NotNull RequestBuilder timeout(@Nullable Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public @NotNull RequestBuilder connectTimeout(@Nullable Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    @Override
    public @NotNull RequestBuilder contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    @Override
    public @NotNull RequestBuilder header(@NotNull String name, @NotNull String value) {
        // Adds to any values already stored under the name; forceHeader replaces them instead.
        this.headers.append(name, value);
        return this;
    }

    public @NotNull RequestBuilder forceHeader(@NotNull String name, @NotNull String value) {
        this.headers.force(name, value);
        return this;
    }

    @Override
    public @NotNull RequestBuilder parameter(@NotNull String name, @NotNull String... values) {
        // List.of throws NullPointerException if any value is null.
        parameters.put(name, List.of(values));
        return this;
    }

    @Override
    public @NotNull RequestBuilder proxy(@NotNull ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        return this;
    }

    @Override
    public @NotNull RequestBuilder retryCallback(@NotNull RetryCallback callback) {
        this.retryCallback = callback;
        return this;
    }

    @Override
    public @NotNull RequestBuilder redirectBehavior(@NotNull RedirectBehavior behavior) {
        this.redirectBehavior = behavior;
        return this;
    }

    public @NotNull RequestBuilder authenticate(@Nullable ServerAuthenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }

    @Override
    public @NotNull CompletableFuture<Response> send() throws ClientException {
        // Builds a new RequestImpl on every call, so sending twice gives two independent requests.
        return build().send();
    }

    public @NotNull RequestImpl build() {
        RequestImpl request = new RequestImpl(uri, method, bodySupplier);

        request.timeout(timeout)
                .connectTimeout(connectTimeout)
                .contentLength(contentLength)
                .proxy(proxySettings)
                .retryCallback(retryCallback)
                .redirectBehavior(redirectBehavior)
                .authenticate(authenticator);

        // Each name is passed on with its full array of values, for example "q" with ["a","b"].
        parameters.forEach((name, values) -> request.parameter(name, values.toArray(new String[0])));
        // Makes one header call per stored value, in the stored order. A name with two values
        // therefore reaches the request twice.
        headers.getAll().forEach(header -> header.value().forEach(value -> request.header(header.key(), value)));
        return request;
    }

    @Override
    public @NotNull DebugContainer getDebugData() {
        // Built from the current state, so settings changed later do not alter this container's
        // parameters or headers.
        return new DebugContainerImpl(
                method,
                uri,
                parameters,
                headers,
                contentLength
        );
    }

    @Override
    public String toString() {
        return "Request{"
                + method
                + uri.toString()
                + ", contentLength="
                + contentLength
                + ", proxySettings="
                + proxySettings
                + ", connectTimeout="
                + connectTimeout
                + '}';
    }
}
