/*
 * Adds authentication to an outgoing request through a PluginHook and remembers proxy
 * authentications that the proxy accepted. The constructor calls startAuthentication once.
 * authenticate then either sends the request unchanged, or adds the hook's headers and query
 * parameters and sends it. For reusable hooks, a completion handler on
 * RequestExecution.THREAD_POOL puts this instance in a static ConcurrentHashMap, keyed by proxy
 * address and the proxy settings' credentials, when the response is OK or a redirect. It removes
 * the entry when sending fails or the proxy answers 407. findCached reads that shared map.
 */
package com.calnolio.http.client._internal._authentication;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.crypto.Password;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal.RequestExecution;
import com.calnolio.http.client._internal._proxy.Proxies;
import com.calnolio.http.client._internal._request_handler.RedirectHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginAuthenticator implements Authenticator {
    // proxy: Proxy-Authorization requested + used, reusable
    // server: WWW-Authenticate requested + used, not reusable
    interface PluginHook {
        /**
         * Called once, from the PluginAuthenticator constructor, with the response or null. Its
         * result decides whether credentials are added at all.
         */
        boolean startAuthentication(@Nullable ExecutionResponse<?> response) throws ClientException;

        @NotNull
        RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthHeaders(
                @NotNull HttpMethod method,
                @NotNull URI uri,
                @NotNull String host,
                int port
        ) throws ClientException;

        @NotNull
        RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthQueryParameters(
                @NotNull HttpMethod method,
                @NotNull URI url,
                @NotNull String host,
                int port
        ) throws ClientException;

        boolean isForProxy();

        boolean isReusable();
    }

    /**
     * Proxy authentications that their proxy accepted, by proxy address and credentials.
     */
    private static final Map<CacheKey, PluginAuthenticator> cache = new ConcurrentHashMap<>();

    /**
     * A record, so requests through the same proxy address with the same user name and password
     * map to one entry.
     */
    private record CacheKey(@NotNull InetSocketAddress proxyAddress, @Nullable String userName, @Nullable Password password) {
    }

    @NotNull
    private final PluginHook delegate;
    /**
     * Fixed at construction, so a cached instance keeps the decision made for the response that
     * created it.
     */
    private final boolean started;

    PluginAuthenticator(@NotNull PluginHook delegate, @Nullable ExecutionResponse<?> response) throws ClientException {
        this.delegate = delegate;
        this.started = delegate.startAuthentication(response);
    }

    @Override
    @NotNull
    public <T, R extends ExecutionResponse<T>, REQ extends ExecutableRequest<T, R, REQ>> CompletableFuture<R> authenticate(
            @NotNull REQ request,
            @NotNull InetSocketAddress address,
            @NotNull RequestSender<T, R, REQ> sender
    ) throws ClientException {
        boolean forProxy = delegate.isForProxy();

        // When no authentication was started, the request goes out unchanged to its own URI.
        if (!started) {
            return sender.send(request, request.getUri());
        } else {
            URI uri = request.getUri();
            // A proxy is authenticated against the method it sees, which depends on whether the
            // target URI is https.
            HttpMethod method = forProxy ?
                    request.getMethodForProxy(uri.getScheme().toLowerCase(Locale.ROOT).equals("https")) :
                    request.getMethod();
            RMap<@NotNull String, @NotNull RList<@NotNull String>> headers =
                    delegate.getAuthHeaders(method, uri, address.getHostName(), address.getPort());

            // Copies every header value from the hook into the request headers.
            for (var entry : headers) {
                for (var value : entry.value()) {
                    request.getHeaders().force(entry.key(), value);
                }
            }

            // The URI sent may carry extra query parameters from the hook.
            CompletableFuture<R> future = sender.send(request, withAuthQuery(method, uri, address));

            // Non-reusable hooks, which include every server hook, return the send result directly
            // and never touch the cache.
            if (!delegate.isReusable()) {
                return future;
            }

            BiFunction<R, Throwable, R> handler = (response, t) -> {
                if (t != null) {
                    // drop cached authentication on failure
                    removeFromCache(request, forProxy);

                    // Wrapping the failure keeps the returned future failing after the cache entry
                    // is dropped.
                    throw new CompletionException(t);
                }

                HttpStatus status = response.status();
                HttpStatus unauthorized = forProxy ? HttpStatus.PROXY_UNAUTHORIZED : HttpStatus.UNAUTHORIZED;
                // 407 for a proxy and 401 for a server. The response is still returned so that the
                // caller sees the rejection.
                if (status == unauthorized) {
                    // credentials were rejected, drop them
                    removeFromCache(request, forProxy);

                    return response;
                }

                if (isCacheable(response, forProxy)) {
                    storeInCache(request, forProxy);
                }

                return response;
            };

            // The handler runs on the request thread pool rather than on the thread that completed
            // the send.
            return future.handleAsync(handler, RequestExecution.THREAD_POOL);
        }
    }

    /**
     * Returns the instance that an earlier request through the same proxy address with equal
     * credentials stored, or empty.
     */
    @NotNull
    static Optional<Authenticator> findCached(@NotNull InetSocketAddress proxyAddress,
                                              @Nullable String userName,
                                              @Nullable Password password) {
        return Optional.ofNullable(cache.get(new CacheKey(proxyAddress, userName, password)));
    }

    private void storeInCache(@NotNull ExecutableRequest<?, ?, ?> request, boolean forProxy) {
        // Does nothing when cacheKey is empty, that is for a server hook or when no proxy address
        // can be computed.
        cacheKey(request, forProxy).ifPresent(key -> cache.put(key, this));
    }

    private void removeFromCache(@NotNull ExecutableRequest<?, ?, ?> request, boolean forProxy) {
        cacheKey(request, forProxy).ifPresent(cache::remove);
    }

    /**
     * Keyed as ProxyAuthHandler looks it up: the proxy that the request goes through and the
     * credentials of its settings. Server authentication is never cached.
     */
    @NotNull
    private static Optional<CacheKey> cacheKey(@NotNull ExecutableRequest<?, ?, ?> request, boolean forProxy) {
        if (!forProxy) {
            return Optional.empty();
        }
        ProxySettings settings = request.getProxySettings();
        // The user name is unwrapped to its string value, while the password object goes into the
        // key as it is.
        String userName = settings.userName == null ? null : settings.userName.value;
        return Proxies.calcProxyAddress(settings, request.getUri())
                .map(address -> new CacheKey(address, userName, settings.password));
    }

    /**
     * True for an OK response, and for a proxy also for a redirect status.
     */
    private <T, R extends ExecutionResponse<T>> boolean isCacheable(@NotNull R response, boolean forProxy) {
        if (response.isOk()) {
            return true;
        } else if (forProxy && RedirectHandler.isRedirect(response.status())) {
            // for a proxy, a redirect also counts as accepted credentials
            return true;
        } else {
            return false;
        }
    }

    @NotNull
    private URI withAuthQuery(@NotNull HttpMethod method, @NotNull URI uri, @NotNull InetSocketAddress address)
            throws ClientException {
        RMap<@NotNull String, @NotNull RList<@NotNull String>> authQuery =
                delegate.getAuthQueryParameters(method, uri, address.getHostName(), address.getPort());

        // With no auth parameters the original URI object is reused untouched.
        if (authQuery.isEmpty()) {
            return uri;
        }

        try {
            WMap<String, RList<String>> query = parseQuery(uri.getQuery());
            for (var e : authQuery) {
                // An auth key replaces any values already in the query under that key.
                query.force(e.key(), e.value());
            }

            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, and it takes the decoded query from getQuery.
            return new URI(
                    uri.getScheme(),
                    uri.getUserInfo(),
                    uri.getHost(),
                    uri.getPort(),
                    uri.getPath(),
                    buildQuery(query),
                    uri.getFragment()
            );
        } catch (URISyntaxException e) {
            throw new ShouldNeverHappenException(e);
        }
    }

    /**
     * Splits on "&" and then on the first "=". "a=1&a=2&b" gives a to [1, 2] and b to an empty
     * list.
     */
    private static WMap<String, RList<String>> parseQuery(@Nullable String query) {
        WMap<String, RList<String>> urlBuilderQueries
                = WMap.of();
        if (query != null) {
            for (String parts : query.split("&")) {
                String[] kv = parts.split("=", 2);
                if (kv.length == 2) {
                    ((WList<String>) urlBuilderQueries.presentReturningValue(kv[0], WList::of)).inject(kv[1]);
                } else {
                    urlBuilderQueries.present(
                            kv[0],
                            WList::of
                    );
                }
            }
        }
        return urlBuilderQueries;
    }

    @Nullable
    private static String buildQuery(RMap<String, ? extends RList<String>> query) {
        // Returning null makes the rebuilt URI have no "?" at all.
        if  (query.isEmpty()) {
            return null;
        }
        return query.flatMap(e -> {
            if (e.value().isEmpty()) {
                // A key with no values is written bare, so "b" survives a parse-and-build round
                // trip as "b".
                return ObjectIterable.of(e.key());
            } else {
                return e.value().map(v -> e.key() + "=" + v);
            }
        }).collect(Collectors.joining("&"));
    }
}
