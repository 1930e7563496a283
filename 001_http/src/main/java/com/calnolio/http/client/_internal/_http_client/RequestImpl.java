/*
 * Holds the settings of a request sent through the JDK HttpClient and turns them into a fresh
 * HttpRequest on each execute. send wraps the request in a RetryHandler and unwraps the
 * WrappedResponse it finally yields. execute borrows a client from HttpClientFactory for the proxy
 * settings and connect timeout, and gives it back when the headers arrive or the send fails.
 * applyRedirect builds a new request for the redirect target, carrying the settings and headers
 * over. The setters return this so they can be chained.
 */
package com.calnolio.http.client._internal._http_client;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.RequestExecution;
import com.calnolio.http.client._internal.WrappedResponse;
import com.calnolio.http.client._internal._request_handler.RetryHandler;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request sent through the JDK HttpClient; send() runs it through retries, redirects, certificate
 * retries and server and proxy authentication, each of which sends through execute().
 */
public final class RequestImpl extends ExecutableRequest<Response, WrappedResponse, RequestImpl> {

    /**
     * Called each time the body is published, so a retry or redirect reads a fresh stream; null
     * means no body.
     */
    private final @Nullable Supplier<@NotNull RByteTunnel> bodySupplier;
    /**
     * Insertion order fixes the order of the query pairs.
     */
    private final @NotNull Map<String, List<String>> parameters = new LinkedHashMap<>();
    private @Nullable Duration timeout;
    /**
     * -1 when unset: the body is then sent chunked.
     */
    private long contentLength = -1L;
    /**
     * By default, no failure is retried.
     */
    private @NotNull Request.RetryCallback retryCallback = (status, e, attempt) -> false;

    public RequestImpl(
            @NotNull URI uri,
            @NotNull HttpMethod method,
            @Nullable Supplier<@NotNull RByteTunnel> bodySupplier) {
        super(uri, method);
        this.bodySupplier = bodySupplier;
    }

    public @NotNull RequestImpl timeout(@Nullable Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public @NotNull RequestImpl contentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public @NotNull RequestImpl retryCallback(@NotNull Request.RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
        return this;
    }

    public @NotNull RequestImpl parameter(@NotNull String name, @NotNull String... values) {
        // Calling this again with the same name replaces that name's earlier values.
        parameters.put(name, List.of(values));
        return this;
    }

    public @NotNull RequestImpl header(@NotNull String name, @NotNull String value) {
        // Appending keeps earlier values under the same name, and each is sent as its own header
        // line.
        getHeaders().append(name, value);
        return this;
    }

    public @NotNull CompletableFuture<Response> send() throws ClientException {
        return new RetryHandler<>(this, retryCallback).handleRetry(getUri()).thenApply(WrappedResponse::value);
    }

    @Override
    public @NotNull RequestExecution<WrappedResponse> execute(@NotNull URI uri) throws ClientException {
        // A null timeout stays null, meaning no limit.
        final java.time.Duration connectTimeout = toJava(getConnectTimeout());
        final java.time.Duration readTimeout = toJava(timeout);
        final HttpRequest request = buildRequest(withParameters(uri), readTimeout);

        // Clients are looked up by proxy settings and connect timeout, so requests with the same
        // pair can share one.
        final HttpClient client = HttpClientFactory.DEFAULT.getHttpClient(getProxySettings(), connectTimeout);
        // The body stream waits at most the timeout for each piece of data.
        final HttpResponse.BodyHandler<InputStream> bodyHandler = info -> HttpResponse.BodySubscribers.mapping(
                HttpResponse.BodySubscribers.ofInputStream(),
                body -> readTimeout == null ? body
                        : new ReadTimeoutInputStream(body, readTimeout, uri, ReadTimeoutInputStream.defaultScheduler));

        return RequestExecution.of(client.sendAsync(request, bodyHandler).handle((response, e) -> {
            // The client only serves this request until the response headers are in.
            HttpClientFactory.DEFAULT.releaseHttpClient(getProxySettings(), connectTimeout, client);
            if (e != null) {
                // Wrapping in CompletionException makes the future fail with the ClientException
                // as its cause.
                throw new CompletionException(ClientException.requestFailed(e));
            }
            return new WrappedResponse(new ResponseImpl(response));
        }));
    }

    @Override
    public @NotNull RequestImpl applyRedirect(@NotNull URI uri, @NotNull HttpMethod method) {
        // A redirect that changes the method (to GET) drops the body.
        final boolean keepBody = method == getMethod();
        // For example, a POST redirected as a GET gets no supplier and a content length of -1, so
        // the GET publishes no body.
        final RequestImpl request = new RequestImpl(uri, method, keepBody ? bodySupplier : null)
                .timeout(timeout)
                .connectTimeout(getConnectTimeout())
                .contentLength(keepBody ? contentLength : -1L)
                .proxy(getProxySettings())
                .retryCallback(retryCallback)
                .redirectBehavior(getRedirectBehavior())
                .authenticate(getAuthenticationMethod());
        // The Location is the whole target, so the parameters are not added again.
        getHeaders().getAll().forEach(header -> header.value().forEach(value -> request.header(header.key(), value)));
        return request;
    }

    @Override
    public @NotNull HttpMethod getMethodForProxy(boolean ssl) {
        // An https target is reached through a CONNECT tunnel; a plain one is sent to the proxy as is.
        return ssl ? HttpMethod.CONNECT : getMethod();
    }

    private @NotNull HttpRequest buildRequest(@NotNull URI uri, @Nullable java.time.Duration readTimeout) throws ClientException {
        try {
            // The body publisher is built again on each call, from the current supplier and
            // length.
            final HttpRequest.Builder builder = HttpRequest.newBuilder(uri).method(getMethod().name(), bodyPublisher());
            getHeaders().getAll().forEach(header -> header.value().forEach(value -> builder.header(header.key(), value)));
            if (readTimeout != null) {
                // This bounds the wait for the response headers; reads of the body are bounded by
                // ReadTimeoutInputStream.
                builder.timeout(readTimeout);
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            // A zero or negative timeout; an invalid URI, method or header fails the request.
            throw readTimeout != null && (readTimeout.isZero() || readTimeout.isNegative())
                    ? new ClientException(ClientException.Reason.INVALID_TIMEOUT, e)
                    : ClientException.requestFailed(e);
        }
    }

    private @NotNull HttpRequest.BodyPublisher bodyPublisher() {
        // A content length of 0 sends no body even when a supplier is present.
        if (bodySupplier == null || contentLength == 0) {
            return HttpRequest.BodyPublishers.noBody();
        }
        // The supplier is asked again each time the body is sent.
        final HttpRequest.BodyPublisher body =
                HttpRequest.BodyPublishers.ofInputStream(() -> JdkIoBridge.asInputStream(bodySupplier.get()));
        // A positive length gives a fixed Content-Length; -1 leaves the length unknown, so the
        // body goes chunked.
        return contentLength > 0 ? HttpRequest.BodyPublishers.fromPublisher(body, contentLength) : body;
    }

    private @NotNull URI withParameters(@NotNull URI uri) {
        if (parameters.isEmpty()) {
            return uri;
        }
        final StringJoiner query = new StringJoiner("&");
        if (uri.getRawQuery() != null) {
            query.add(uri.getRawQuery());
        }
        parameters.forEach((name, values) -> values.forEach(value ->
                query.add(encode(name) + "=" + encode(value))));
        final String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
        final String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Rebuilt from the raw parts, so escapes already in the path, query and fragment are kept
        // as they are.
        return URI.create(uri.getScheme() + "://" + uri.getRawAuthority() + path + "?" + query + fragment);
    }

    private static @NotNull String encode(@NotNull String text) {
        // Form encoding turns a space into '+' and escapes '&' and '='.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static @Nullable java.time.Duration toJava(@Nullable Duration duration) {
        return duration == null ? null : duration.toJavaDuration();
    }
}
