/*
 * Opens a WebSocket by trying transport builders in turn until one succeeds. open checks the host,
 * then takes the candidate list for the chosen ConnectionType and builds each candidate's URL from
 * host, port, path and secure. It copies the stored settings into that candidate and returns the
 * first socket that opens. If every candidate throws ClientException, their failures are joined
 * into one CONNECT_FAILED error. The setters only store values, so they take effect only if called
 * before open.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._http_client._websocket.HttpClientWebSocketBuilder;
import com.calnolio.http.duplex.DuplexConnection.ConnectionType;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.WebSocketFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A WebSocketBuilder that handles failures of the first WebSocketCreator by trying the next one
 */
public final class VirtualWebSocketBuilder implements VirtualizableWebSocketBuilder {
	/**
	 * A host segment is one or more characters other than dot, colon, hash, question mark, slash,
	 * square brackets and backslash.
	 */
	private static final String hostSegmentRegex = "[^.:#?/\\[\\]\\\\]";
	private static final Pattern hostPattern = Pattern.compile(
			String.format("^(%s)+(\\.(%s)+)*$", hostSegmentRegex, hostSegmentRegex));
	private static final Logger log = LogManager.getLogger(VirtualWebSocketBuilder.class);
	/**
	 * Candidate order per ConnectionType: PREFERRED tries the HTTP-client WebSocket first and
	 * falls back to long polling, while the other two try only their own transport.
	 */
	private static final Map<ConnectionType, List<WebSocketBuilderFactory>> connectionFactories = Map.of(
			ConnectionType.PREFERRED, List.of(VirtualWebSocketBuilder::createHttpClientBuilder, VirtualWebSocketBuilder::createLongPollingBuilder),
			ConnectionType.WEB_SOCKETS, List.of(VirtualWebSocketBuilder::createHttpClientBuilder),
			ConnectionType.LONG_POLLING, List.of(VirtualWebSocketBuilder::createLongPollingBuilder)
	);
	private final @NotNull String host, path;
	private final int port;
	private final boolean secure;
	private final WMap<String, String> headers = WMap.of();
	private @Nullable ProxySettings proxySettings;
	private @Nullable ServerAuthenticator authenticator;
	private @Nullable Duration timeout;
	private @NotNull ConnectionType connectionType = ConnectionType.PREFERRED;
	private @NotNull ExceptionHandler exceptionHandler = new DefaultExceptionHandler();

	@FunctionalInterface
	private interface WebSocketBuilderFactory {
		@NotNull VirtualizableWebSocketBuilder createWebSocket(@NotNull String host, int port, @NotNull String path, boolean secure);
	}

    public VirtualWebSocketBuilder(@NotNull String host, int port, @NotNull String path, boolean secure) {
        // Trimmed here so that validateHost and the URLs built in open see the host without
        // surrounding whitespace; an all-whitespace host becomes blank and is rejected.
        this.host = host.trim();
        this.port = port;
        this.path = path;
        this.secure = secure;
    }

	@Override
	public @NotNull VirtualWebSocketBuilder forceHeader(@NotNull String name, @NotNull String value) {
		this.headers.force(name, value);
		return this;
	}

	@Override
	public @NotNull VirtualWebSocketBuilder authenticate(@NotNull ServerAuthenticator authenticator) {
		this.authenticator = authenticator;
		return this;
	}

	@Override
	public @NotNull VirtualWebSocketBuilder proxySettings(@NotNull ProxySettings proxySettings) {
		this.proxySettings = proxySettings;
		return this;
	}

	@Override
	public @NotNull VirtualWebSocketBuilder exceptionHandler(@NotNull ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
		return this;
	}

	public @NotNull VirtualWebSocketBuilder connectionType(@NotNull ConnectionType connectionType) {
		this.connectionType = connectionType;
		return this;
	}

	@Override
	public @NotNull VirtualWebSocketBuilder connectTimeout(@NotNull Duration timeout) {
		this.timeout = timeout;
		return this;
	}

    @Override
    public @NotNull VirtualizableWebSocket open(@NotNull WebSocketFactory factory) throws ClientException {
	    // Runs before any candidate is built, so a bad host fails once with INVALID_URI instead of
	    // once per transport.
	    validateHost();

		log.debug("Creating VirtualWebSocket");
	    List<ClientException> failures = new ArrayList<>();
	    for (var vwsFactory : connectionFactories.get(connectionType)) {
			try {
				VirtualizableWebSocketBuilder builder = vwsFactory.createWebSocket(host, port, path, secure);
				// Each fresh builder receives the same configuration; optional settings left null
				// are skipped, so the candidate keeps its own defaults for them.
				headers.forEach(e -> builder.forceHeader(e.key(), e.value()));
				builder.exceptionHandler(exceptionHandler);
				if (proxySettings != null) {
					builder.proxySettings(proxySettings);
				}
				if (authenticator != null) {
					builder.authenticate(authenticator);
				}
				if (timeout != null) {
					builder.connectTimeout(timeout);
				}

				return builder.open(factory);
			} catch (ClientException e) {
				// Only a ClientException leads to the next candidate; any other exception thrown
				// while building or opening propagates straight out of open.
				log.trace("VirtualWebSocketCreator failed. Trying next one.", e);
				failures.add(e);
			}
		}

	    log.debug("Creating VirtualWebSocket failed. No WebSocketCreator could open a WebSocket.");
	    ClientException e = new ClientException(
	    		ClientException.Reason.CONNECT_FAILED,
			    String.format("Could not create virtual web socket for address %s:%s/%s", this.host, this.port, this.path)
	    );
	    // Each candidate failure is kept as a suppressed exception, in the order tried, so the
	    // caller can see why every transport failed.
	    failures.forEach(e::addSuppressed);

	    throw e;
    }

	private static @NotNull VirtualizableWebSocketBuilder createHttpClientBuilder(@NotNull String host, int port, @NotNull String path, boolean secure) {
		return new HttpClientWebSocketBuilder(String.format("%s://%s:%s/%s", secure ? "wss" : "ws", host, defaultPort(port, secure), path));
	}

	private static @NotNull VirtualizableWebSocketBuilder createLongPollingBuilder(@NotNull String host, int port, @NotNull String path, boolean secure) {
		return new LongPollingWebSocketBuilder(String.format("%s://%s:%s/%s", secure ? "https" : "http", host, defaultPort(port, secure), path));
	}

	/**
	 * Any negative port means the scheme default, 443 when secure and 80 otherwise; zero and
	 * positive ports pass through unchanged.
	 */
	private static int defaultPort(int port, boolean secure) {
		if (port < 0) {
			return secure ? 443 : 80;
		} else {
			return port;
		}
	}

	/**
	 * Rejects a blank host, a bracketed host that InetAddress cannot parse, and any other host not
	 * matching hostPattern, each with Reason.INVALID_URI.
	 */
	private void validateHost() throws ClientException {
		log.debug("Validating provided host");
		if (this.host.isBlank()) {
			throw new ClientException(ClientException.Reason.INVALID_URI, "The provided host is empty!");
		} else if (this.host.startsWith("[")) {
			// special: IPv6, validate directly
			try {
				InetAddress.getByName(this.host);
			} catch (UnknownHostException e) {
				throw new ClientException(ClientException.Reason.INVALID_URI, e);
			}
		} else if (!hostPattern.matcher(this.host).matches()) {
			throw new ClientException(
					ClientException.Reason.INVALID_URI,
					"Invalid host (must not contain port/scheme): " + this.host
			);
		}
	}
}
