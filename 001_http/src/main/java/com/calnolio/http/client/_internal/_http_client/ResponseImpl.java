package com.calnolio.http.client._internal._http_client;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.Response;
import com.calnolio.http.client._internal.ImmutableHeader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * JDK HttpClient specific wrapper for HttpResponse. The body is read completely and the stream closed
 * on the first call to {@link #bodyAsBytes()}.
 */
final class ResponseImpl implements Response {

	private final @NotNull HttpStatus httpStatus;
	private final @NotNull URI requestUri;
	private final @NotNull RByteTunnel bodyTunnel;
	private final @NotNull RHttpHeader headers;

	/**
	 * Null until the body has been read once; volatile, as it is read outside the lock.
	 */
	private volatile byte[] bodyBytes;

	ResponseImpl(final @NotNull HttpResponse<InputStream> resp) {
		httpStatus = HttpStatus.of(resp.statusCode());
		requestUri = resp.uri();
		headers = new ImmutableHeader(resp.headers().map());
		final InputStream body = resp.body();
		bodyTunnel = body != null
			? JdkIoBridge.asYdkRByteTunnel(body, "Response from request to " + requestUri)
			: RamTunnels.wrap(new byte[0]);
	}

	@Override
	public @NotNull RHttpHeader httpHeader() {
		return headers;
	}

	@Override
	public @NotNull HttpStatus status() {
		return httpStatus;
	}

	@Override
	public @NotNull RByteTunnel body() {
		return bodyTunnel;
	}

	@Override
	@NotNull
	public byte[] bodyAsBytes() throws IOException {
		if(bodyBytes == null) {
			loadBody();
		}
		assert bodyBytes != null;
		// A copy is returned so callers cannot change the cached body.
		return bodyBytes.clone();
	}

	@Override
	@NotNull
	public String bodyAsString(@NotNull final Charset charset) throws IOException {
		return new String(bodyAsBytes(), charset);
	}

	@Override
	@NotNull
	public URI uri() {
		return requestUri;
	}

	@Override
	public String toString() {
		try {
			return "ResponseImpl{" +
				"statusCode=" + httpStatus +
				", uri=" + requestUri +
				", headers=" + headers +
				(bodyBytes != null ? ", body='" + bodyAsString(StandardCharsets.UTF_8) + "'" : "") +
				'}';
		}
		catch(final IOException e) {
			// shouldn't be thrown since the body bytes are already loaded at this point
			throw new ShouldNeverHappenException(e);
		}
	}

	/**
	 * Synchronized with a second null check so the stream is read and closed only once even with
	 * concurrent callers.
	 */
	private synchronized void loadBody() throws IOException {
		if(bodyBytes == null) {
			// Closing the tunnel after reading means body() yields a spent stream once the bytes
			// are loaded.
			try(bodyTunnel) {
				bodyBytes = bodyTunnel.readRemaining();
			}
		}
	}
}
