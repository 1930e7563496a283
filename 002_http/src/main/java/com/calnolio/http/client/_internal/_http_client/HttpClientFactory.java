/*
 * Pools java.net.http clients per pair of proxy settings and connect timeout. getHttpClient hands
 * out a queued client for a matching key or builds one through createHttpClient, and returnClient
 * puts a client back into its key's queue; all pool access holds the pool map's monitor. A daemon
 * timer drops keys, together with their queued clients, once they have gone unrequested longer
 * than the idle timeout. The default factory builds clients that never follow redirects, use the
 * shared TLS context and proxy selector, and run on the shared request thread pool.
 */
package com.calnolio.http.client._internal._http_client;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.RequestExecution;
import com.calnolio.http.client._internal._proxy.Proxies;
import com.calnolio.http.client._internal._tls.TlsUtil;

import java.net.http.HttpClient;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HttpClientFactory {
    private static final Logger log = LogManager.getLogger(HttpClientFactory.class);

    /**
     * Keys unrequested for longer than this are purged, checked once per purge period.
     */
    private static final Duration idleTimeout = Duration.ofMinutes(5);
    private static final Duration purgePeriod = Duration.ofMinutes(1);
    /**
     * Replaced by initDefault; both reads and writes hold the class monitor.
     */
    @NotNull private static HttpClientFactory defaultFactory;
    static {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // should enable http tunneling even if scheme is disabled (e.g. basic)
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            return null;
        });
        initDefault();
    }

    /**
     * Installs a fresh anonymous factory with its own pool and purge timer; the private
     * constructor means subclasses can only be declared inside this class.
     */
    static synchronized void initDefault() {
        HttpClientFactory.defaultFactory = new HttpClientFactory() {
            @Override
            protected @NotNull HttpClient createHttpClient(@NotNull ProxySettings settings, @Nullable Duration connectTimeout) throws ClientException {
                log.trace(String.format("Creating new HTTP Client with connect timeout '%s' and proxy settings '%s", connectTimeout, settings));
                SSLContext sslContext = TlsUtil.getSslContext();
                HttpClient.Builder builder = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .sslContext(sslContext)
                    .sslParameters(TlsUtil.getSslParameters(sslContext))
                    .proxy(Proxies.createProxySelector(settings))
                    .executor(executor());
                // A null timeout leaves the builder without a connect timeout, while zero or
                // negative values are refused before any client is built.
                if (connectTimeout != null) {
                    if (connectTimeout.isZero()) throw new ClientException(ClientException.Reason.INVALID_TIMEOUT);
                    if (connectTimeout.isNegative()) throw new ClientException(ClientException.Reason.INVALID_TIMEOUT);
                    builder.connectTimeout(connectTimeout);
                }
                return builder.build();
            }
        };
    }

    @NotNull
    public static synchronized HttpClientFactory getDefault() {
        return defaultFactory;
    }

    /**
     * Daemon thread, so it never keeps the JVM alive; the constructor also cancels it from a
     * shutdown hook.
     */
    private final Timer purgeTimer = new Timer("Http client purger", true);

    /**
     * Each key maps to idle clients ready for reuse; an empty queue is kept as a record of recent
     * use.
     */
    private final Map<RequestKey, Queue<HttpClient>> pool = new HashMap<>();

    private HttpClientFactory() {
        purgeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (pool) {
                    long now = System.currentTimeMillis();
                    // Example: a key last requested at 0 ms survives a run at 300000 ms, since the
                    // age must exceed the timeout, and is removed at the next run.
                    pool.keySet().removeIf(requestKey -> (now - requestKey.createdAt > idleTimeout.toMillis()));
                }
            }
        }, idleTimeout.toMillis(), purgePeriod.toMillis());
        Runtime.getRuntime().addShutdownHook(new Thread(purgeTimer::cancel));
    }

    @NotNull protected abstract HttpClient createHttpClient(@NotNull ProxySettings settings, @Nullable Duration connectTimeout) throws ClientException;

    @NotNull public HttpClient getHttpClient(@NotNull ProxySettings settings, @Nullable Duration connectTimeout) throws ClientException {
        synchronized (pool) {
            // re-inserting the entry under a fresh key refreshes its purge timestamp
            RequestKey key = new RequestKey(settings, connectTimeout);
            // Removing before putting matters: HashMap.put keeps the old key object when an equal
            // one is present, which would keep the old timestamp.
            Queue<HttpClient> clients = pool.remove(key);
            if (clients == null) clients = new ArrayDeque<>();
            pool.put(key, clients);
            if (!clients.isEmpty()) return clients.remove();
        }
        // Built outside the lock, so concurrent requests for one key may each build a client; both
        // can later be returned to the same queue.
        return createHttpClient(settings, connectTimeout);
    }

    void returnClient(@NotNull ProxySettings settings, @Nullable Duration connectTimeout, @NotNull HttpClient httpClient) {
        synchronized (pool) {
            // Unlike getHttpClient, this keeps an existing key and its timestamp, so returning a
            // client does not postpone its purge.
            pool.computeIfAbsent(new RequestKey(settings, connectTimeout), key -> new ArrayDeque<>())
                .offer(httpClient);
        }
    }


    
     /**
      * The default factory hands this executor to every client it builds.
      */
     Executor executor() {
        return RequestExecution.THREAD_POOL;
    }

    private static final class RequestKey {
        @NotNull final ProxySettings settings;
        @Nullable final Duration timeout;

        RequestKey(@NotNull ProxySettings settings, @Nullable Duration timeout) {
            this.settings = settings;
            this.timeout = timeout;
        }

        /**
         * Left out of equals and hashCode so keys made at different times still match; only the
         * purge task reads it.
         */
        final long createdAt = System.currentTimeMillis();

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RequestKey that = (RequestKey) o;

            if (!settings.equals(that.settings)) return false;
            return Objects.equals(timeout, that.timeout);
        }

        @Override
        public int hashCode() {
            int result = settings.hashCode();
            // Null timeouts hash to 0 and equal each other, so all clients without a connect
            // timeout share one queue per proxy setting.
            result = 31 * result + (timeout != null ? timeout.hashCode() : 0);
            return result;
        }
    }
}
