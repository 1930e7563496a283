package com.calnolio.http.client;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client._internal.RequestBuilder;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The <b>Request</b> class */
public interface Request {

  /**
   * Create a HTTP GET request.
   *
   * @param uri The URI where the http server is listening
   * @return a request in GET mode
   */
  @NotNull
  static Request GET(@NotNull URI uri) {
    // GET carries no body, so the supplier is null.
    return create(uri, HttpMethod.GET, null);
  }

  /**
   * Create a HTTP POST request.
   *
   * @param uri The URI where the http server is listening
   * @param bodySupplier
   *          A function that is invoked for each request to provide its body. The bodySupplier must not return null.
   * @return a request in POST mode
   */
  @NotNull
  static Request POST(@NotNull URI uri, @NotNull Supplier<@NotNull RByteTunnel> bodySupplier) {
    return create(uri, HttpMethod.POST, bodySupplier);
  }

  @NotNull
  static Request POST(@NotNull URI uri) {
    // POST without a body supplier sends no entity.
    return create(uri, HttpMethod.POST, null);
  }

  /**
   * Create a HTTP PUT request.
   *
   * @param uri The URI where the http server is listening
   * @param bodySupplier
   *          A function that is invoked for each request to provide its body. The bodySupplier must not return null.
   * @return a request in PUT mode
   */
  @NotNull
  static Request PUT(@NotNull URI uri, @NotNull Supplier<@NotNull RByteTunnel> bodySupplier) {
    return create(uri, HttpMethod.PUT, bodySupplier);
  }

  /**
   * Creates a HTTP DELETE request.
   *
   * @param uri The URI where the http server is listening
   * @return a request in DELETE mode
   */
  @NotNull
  static Request DELETE(@NotNull URI uri) {
    return create(uri, HttpMethod.DELETE, null);
  }

  /**
   *
   * @param uri The URI where the http server is listening
   * @param method HTTP method to use. It is recommended to use the other methods unless you specifically need to use
   *               {@link HttpMethod#OPTIONS} or {@link HttpMethod#HEAD}.
   * @param bodySupplier
   *          A function that is invoked for each request to provide its body. The bodySupplier must not return null.
   *          The bodySupplier should be null when the method is GET or HEAD.
   * @return a request using the given method
   */
  @NotNull
  static Request create(@NotNull URI uri,
                        @NotNull HttpMethod method,
                        @Nullable Supplier<@NotNull RByteTunnel> bodySupplier) {
    // Every factory method ends up here. The builder holds all later settings and is what the
    // setters return.
    return new RequestBuilder(uri, method, bodySupplier);
  }

  /**
   * Sets the timeout for writing to and reading from the remote server. Note that
   * {@link #connectTimeout(Duration) connectTimeout} only applies to the time until the connection has been
   * established.
   *
   * @param timeout - the amount of time to start from the beginning of a request until response headers or data are
   *                received. Must not be a zero or negative Duration;
   * @return this
   */
  @NotNull
  Request timeout(@NotNull Duration timeout);

  /**
   * Sets a connection timeout.
   * <p>
   * A connection timeout is given in addition to regular {@link #timeout(Duration)}.
   *
   * @param timeout - the duration to allow the underlying connection to be established
   * @return this
   */
  @NotNull
  Request connectTimeout(@NotNull Duration timeout);

  /**
   * The content length in bytes of the entity data included with any POST or PUT request.
   *
   * @param contentLength Content length in bytes
   * @return this
   */
  @NotNull
  Request contentLength(long contentLength);

  /**
   * Adds a header to the HTTP request.
   *
   * @param key
   *          Key of the HTTP header
   * @param value
   *          value of the HTTP header
   * @return this
   */
  @NotNull
  Request header(@NotNull String key, @NotNull String value);

  /**
   * Adds a key/value pair to the query parameters.
   *
   * @param key Query parameter key
   * @param values Array of query parameter values
   */
  @NotNull
  Request parameter(@NotNull String key, @NotNull String... values);

  /**
   * Set the proxy settings for the request.
   *
   * @param proxySettings Proxy settings
   * @return this
   */
  @NotNull
  Request proxy(@NotNull ProxySettings proxySettings);

  /**
   * Enables interactive/user-corrected retries.
   *
   * @param retryCallback user-defined callback
   * @return this
   */
  @NotNull
  Request retryCallback(@NotNull RetryCallback retryCallback);

  /**
   * Sets how redirects are followed.
   *
   * @param behavior desired redirect behavior
   * @return this
   */
  @NotNull
  Request redirectBehavior(@NotNull RedirectBehavior behavior);

  /**
   * Sends the request asynchronously and returns a future to the response.
   *
   * @return A future for the response, i.e. the result of the request
   * @throws ClientException if the request is invalid. Other failures lead to a {@link CompletableFuture} that
   *  completes exceptionally.
   */
  @NotNull
  CompletableFuture<Response> send() throws ClientException;

  /**
   * Convenience method that sends the request and blocks until the response has been received.
   *
   * @return received response
   * @throws ClientException created by {@link ClientException#requestFailed(Throwable)} from the exception thrown
   *  while waiting for the response.
   */
  @NotNull
  default Response sendAndWait() throws ClientException {
    try {
      // Blocks the calling thread until the future completes. The JDK wraps the failure in
      // ExecutionException, and requestFailed unwraps it back to the original cause's reason.
      return send().get();
    } catch (InterruptedException | ExecutionException e) {
      // An interrupt becomes REQUEST_INTERRUPTED. The thread's interrupt flag is not restored
      // here.
      throw ClientException.requestFailed(e);
    }
  }

  /**
   * This must not be used in production code but instead solely in unit tests. It allows a precise debugging of
   * the request, including the set headers and query/post parameters.
   */
  @NotNull
  DebugContainer getDebugData();

  /**
   * NO_DOWNGRADE still follows redirects from HTTP to HTTPS and between equal schemes; only HTTPS
   * to HTTP is refused.
   */
  enum RedirectBehavior {
    /** Always redirect */
    ALWAYS,
    /** Always deny redirects */
    NEVER,
    /** Redirect, except from HTTPS to HTTP */
    NO_DOWNGRADE,
  }

  /**
   * Interactive retry ask
   */
  @FunctionalInterface
  interface RetryCallback {

    /**
     * Asks whether a failed request should be retried.
     *
     * @param status erroneous response status, or null
     * @param e the exception that occurred, or null
     * @param attempt the number of the next attempt
     * @return true, if the request should be retried
     */
    boolean askForRetry(@Nullable HttpStatus status, @Nullable ClientException e, int attempt);
  }

  /**
   * A read-only snapshot of what the builder will send, intended for assertions in tests.
   */
  interface DebugContainer {

    @NotNull
    HttpMethod method();

    @NotNull
    URI uri();

    /**
     * @return All currently set url parameters, including the query parameters if available.
     */
    @NotNull
    RMap<String, ? extends RList<String>> parameters();
    @NotNull
    RHttpHeader header();
    /**
     * Content length as set through contentLength(long).
     */
    long contentLength();

  }

}
