/*
 * Pools JDK HttpClient instances by proxy settings and connect timeout, and builds a new one
 * through createHttpClient when the pool has none free. A caller takes a client with
 * getHttpClient, which removes it from its queue, and returns it with releaseHttpClient so it can
 * be reused under the same key. A daemon timer drops a key, with its whole queue, once the key has
 * gone unused for more than five minutes, and it checks once a minute. All access to the pool map
 * goes through a lock on that map.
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

	static {
		// allow all authentication schemes for proxy tunneling
		AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			return null;
		});
	}

	private static final Logger LOG = LogManager.getLogger(HttpClientFactory.class);
	private static final Duration IDLE_TIMEOUT = Duration.ofMinutes(5);
	private static final Duration PURGE_INTERVAL = Duration.ofMinutes(1);

	/**
	 * Builds clients that never follow redirects themselves. They use the shared TLS context and
	 * parameters, choose proxies from the given settings and run on getExecutor.
	 */
	public static final HttpClientFactory DEFAULT = new HttpClientFactory() {
		@Override
		protected @NotNull HttpClient createHttpClient(final @NotNull ProxySettings proxy, final @Nullable Duration timeout) throws ClientException {
			LOG.trace(String.format("Creating new HTTP Client with connect timeout '%s' and proxy settings '%s", timeout, proxy));

			final SSLContext sslContext = TlsUtil.getSslContext();
			final HttpClient.Builder clientBuilder = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NEVER)
				.sslContext(sslContext)
				.sslParameters(TlsUtil.getSslParameters(sslContext))
				.proxy(Proxies.createProxySelector(proxy))
				.executor(getExecutor());

			// A null timeout sets no connect timeout on the builder. A zero or negative timeout is
			// rejected with INVALID_TIMEOUT before any client exists.
			if(timeout != null) {
				if(timeout.isZero() || timeout.isNegative()) {
					throw new ClientException(ClientException.Reason.INVALID_TIMEOUT);
				}
				clientBuilder.connectTimeout(timeout);
			}

			return clientBuilder.build();
		}
	};

	private final Timer purgeTimer = new Timer("Http client purger", true);
	private final Map<RequestKey, Queue<HttpClient>> clientPool = new HashMap<>();

	private HttpClientFactory() {
		// The first run comes five minutes after construction and then one runs every minute; the
		// timer thread is a daemon, so it does not keep the JVM alive.
		purgeTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized(clientPool) {
					final long now = System.currentTimeMillis();
					// Removing a key also discards every idle client queued under it.
					clientPool.keySet().removeIf(e -> now - e.createdAt > IDLE_TIMEOUT.toMillis());
				}
			}
		}, IDLE_TIMEOUT.toMillis(), PURGE_INTERVAL.toMillis());
		// Cancels the purge timer when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread(purgeTimer::cancel));
	}

	protected abstract @NotNull HttpClient createHttpClient(@NotNull ProxySettings proxy, @Nullable Duration timeout) throws ClientException;

	public @NotNull HttpClient getHttpClient(@NotNull ProxySettings proxy, @Nullable Duration timeout) throws ClientException {
		synchronized(clientPool) {
			final RequestKey key = new RequestKey(proxy, timeout);
			// Removing and then re-putting swaps in the new key, so its createdAt marks this
			// lookup. The purge therefore counts idle time from the latest request for the key,
			// not from the first.
			Queue<HttpClient> clientQueue = clientPool.remove(key);
			if (clientQueue == null) {
				clientQueue = new ArrayDeque<>();
			}
			clientPool.put(key, clientQueue);
			if(!clientQueue.isEmpty()) {
				return clientQueue.remove();
			}
		}
		// Built outside the lock so that a slow client build does not block other callers; the new
		// client joins the pool only once it is released.
		return createHttpClient(proxy, timeout);
	}

	/**
	 * computeIfAbsent keeps an existing key and its timestamp; a new key with a fresh timestamp is
	 * made only when none exists, for example after a purge.
	 */
	void releaseHttpClient(@NotNull final ProxySettings proxy, @Nullable final Duration timeout, @NotNull final HttpClient httpClient) {
		synchronized(clientPool) {
			clientPool.computeIfAbsent(new RequestKey(proxy, timeout), k -> new ArrayDeque<>()).offer(httpClient);
		}
	}

	/**
	 * The shared request thread pool that the DEFAULT factory passes to every client builder.
	 */
	Executor getExecutor() {
		return RequestExecution.THREAD_POOL;
	}

	private static final class RequestKey {

		/**
		 * Left out of equals and hashCode, so keys made at different times still match when their
		 * settings and timeout are equal.
		 */
		final long createdAt = System.currentTimeMillis();
		final @NotNull ProxySettings settings;
		final @Nullable Duration timeout;

		RequestKey(final @NotNull ProxySettings settings, final @Nullable Duration timeout) {
			this.settings = settings;
			this.timeout = timeout;
		}

		@Override
		public boolean equals(final Object o) {
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;
			final RequestKey that = (RequestKey) o;
			if(!this.settings.equals(that.settings)) return false;
			return Objects.equals(timeout, that.timeout);
		}

		@Override
		public int hashCode() {
			int result = settings.hashCode();
			result = 31 * result + (timeout != null ? timeout.hashCode() : 0);
			return result;
		}
	}
}
