/*
 * Base for a request that can be executed again against a new URI, where each setter returns the
 * concrete subtype so that calls can be chained. Subclasses supply three things: how to run
 * against a given URI, how to rebuild themselves for a redirect, and which method to use through a
 * proxy. The URI and method are fixed at construction. Proxy, authenticator, redirect behaviour
 * and connect timeout keep their defaults until a setter changes them. Headers live in one mutable
 * HttpHeader that callers change in place through getHeaders().
 */
package com.calnolio.http.client._internal;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <T> return type
 * @param <R> execution response
 * @param <THIS> this type
 */
public abstract class ExecutableRequest<T, R extends ExecutionResponse<T>, THIS extends ExecutableRequest<T, R, THIS>> {

    @NotNull
    private final URI uri;

    /**
     * The getter returns this same instance, so headers are added directly on it and not through a
     * setter.
     */
    @NotNull
    private final HttpHeader headers = new HttpHeader();

    @NotNull
    private final HttpMethod method;

    @NotNull
    private ProxySettings proxySettings = ProxySettings.NO_PROXY;

    @Nullable
    private ServerAuthenticator authenticator;

    /**
     * Requests start with NO_DOWNGRADE unless redirectBehavior is called.
     */
    @NotNull
    private Request.RedirectBehavior redirectBehavior = Request.RedirectBehavior.NO_DOWNGRADE;

    /**
     * Null means no connect timeout has been set on this request.
     */
    @Nullable
    private Duration connectTimeout;

    protected ExecutableRequest(@NotNull URI uri, @NotNull HttpMethod method) {
        this.uri = uri;
        this.method = method;
    }

    /**
     * Takes the URI as an argument rather than reading the field, so the same request can be run
     * against another address.
     */
    @NotNull public abstract RequestExecution<R> execute(@NotNull URI uri) throws ClientException;
    /**
     * Returns a new request of the subtype for the redirect target and method; this instance keeps
     * its own URI and method.
     */
    @NotNull public abstract THIS applyRedirect(@NotNull URI uri, @NotNull HttpMethod method) throws ClientException;
    @NotNull public abstract HttpMethod getMethodForProxy(boolean ssl);

    public @NotNull URI getUri() {
        return uri;
    }

    public final @NotNull HttpHeader getHeaders() {
        return headers;
    }

    public @NotNull HttpMethod getMethod() {
        return method;
    }

    public @NotNull ProxySettings getProxySettings() {
        return proxySettings;
    }

    public @Nullable ServerAuthenticator getAuthenticationMethod() {
        return authenticator;
    }

    public @NotNull Request.RedirectBehavior getRedirectBehavior() {
        return redirectBehavior;
    }

    public @Nullable Duration getConnectTimeout() {
        return connectTimeout;
    }

    public @NotNull THIS proxy(@NotNull ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        return self();
    }

    public @NotNull THIS authenticate(@Nullable ServerAuthenticator authenticator) {
        this.authenticator = authenticator;
        return self();
    }

    public @NotNull THIS redirectBehavior(@NotNull Request.RedirectBehavior redirectBehavior) {
        this.redirectBehavior = redirectBehavior;
        return self();
    }

    public @NotNull THIS connectTimeout(@Nullable Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
        return self();
    }

    /**
     * An unchecked cast that holds only when a subclass declares itself as THIS.
     */
    private @NotNull THIS self() {
        return (THIS) this;
    }
}
