/*
 * Supplies the single HTTP client configuration provider, covering TLS settings and proxy
 * settings, found through the standard Java ServiceLoader. INSTANCE is filled when the interface
 * is first initialized. It scans the providers visible to this interface's own class loader and
 * requires exactly one, so with none or several, initialization fails and INSTANCE can't be used.
 */
package com.calnolio.http.client.configuration.spi;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.client.configuration.TlsConfiguration;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Provider interface that can be used to specify configuration settings for HttpClients.
 */
public interface HttpClientConfigService {
  @NotNull
  TlsConfiguration getTlsConfig();

  @NotNull
  ProxySettings getSwManagerProxySettings();

  HttpClientConfigService INSTANCE = loadInstance();

  private static HttpClientConfigService loadInstance() {
    HttpClientConfigService configService = null;
    final ServiceLoader<HttpClientConfigService> loader = ServiceLoader
                                                              .load(
                                                                  HttpClientConfigService.class,
                                                                  HttpClientConfigService.class.getClassLoader());
    // Failing on the second provider, rather than keeping one, keeps the result independent of the
    // order in which providers are discovered.
    for (HttpClientConfigService candidate : loader) {
      if (configService != null) {
        throw new IllegalStateException("Multiple implementations of "
                                            + HttpClientConfigService.class.getCanonicalName()
                                            + " provided!");
      }
      configService = candidate;
    }
    // An empty loader is an error, not a default, so callers of INSTANCE never see null.
    if (configService == null) {
      throw new IllegalStateException("No implementation of "
                                          + HttpClientConfigService.class.getCanonicalName()
                                          + " provided!");
    }
    return configService;
  }
}
