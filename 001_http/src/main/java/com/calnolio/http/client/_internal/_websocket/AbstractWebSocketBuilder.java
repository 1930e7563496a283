/*
 * Collects web socket settings through fluent setters that return the builder, so calls can be
 * chained. Socket implementations read the settings back through the getters; LongPollingWebSocket
 * does this in its constructor. Proxy, authenticator and timeout stay null unless set, and the
 * exception handler defaults to DefaultExceptionHandler. Only connectTimeout and its getter are
 * not final, so subclasses may override them.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.websocket.ExceptionHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base builder holding the settings used to create a web socket.
 */
public abstract class AbstractWebSocketBuilder implements VirtualizableWebSocketBuilder {
  /**
   * getHttpHeader returns this same map, so a socket that keeps the reference sees headers forced
   * later.
   */
  @NotNull
  private final WMap<String, String> httpHeaders = WMap.of();
  @Nullable
  private ProxySettings proxySettings;
  @Nullable
  private ServerAuthenticator authenticator;
  @Nullable
  private Duration connectTimeout;
  /**
   * Replaced by exceptionHandler(...); the default only logs.
   */
  @NotNull
  private ExceptionHandler exceptionHandler = new DefaultExceptionHandler();

  @Override
  @NotNull
  public final VirtualizableWebSocketBuilder forceHeader(@NotNull String name, @NotNull String value) {
    // Forcing a name that is already present replaces its value in this map.
    httpHeaders.force(name, value);
    return this;
  }

  @Override
  @NotNull
  public final VirtualizableWebSocketBuilder authenticate(@NotNull ServerAuthenticator authenticator) {
    this.authenticator = authenticator;
    return this;
  }

  @Override
  @NotNull
  public final VirtualizableWebSocketBuilder proxySettings(@NotNull ProxySettings proxySettings) {
    this.proxySettings = proxySettings;
    return this;
  }

  @Override
  @NotNull
  public VirtualizableWebSocketBuilder connectTimeout(@NotNull Duration timeout) {
    connectTimeout = timeout;
    return this;
  }

  @Override
  @NotNull
  public final VirtualizableWebSocketBuilder exceptionHandler(@NotNull ExceptionHandler exceptionHandler) {
    this.exceptionHandler = exceptionHandler;
    return this;
  }

  /**
   * Typed read-only, but backed by the mutable map above.
   */
  @NotNull
  public final RMap<String, String> getHttpHeader() {
    return httpHeaders;
  }

  @Nullable
  public final ProxySettings getProxySettings() {
    return proxySettings;
  }

  @Nullable
  public final ServerAuthenticator getAuthenticator() {
    return authenticator;
  }

  @Nullable
  public Duration getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * Protected, so only subclasses and code in this package can read the handler.
   */
  @NotNull
  protected final ExceptionHandler getExceptionHandler() {
    return exceptionHandler;
  }
}
