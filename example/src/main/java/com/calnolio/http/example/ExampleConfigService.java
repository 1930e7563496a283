/*
 * Gives the HTTP client fixed configuration that reads no file and asks the user nothing.
 */
package com.calnolio.http.example;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.FileSystemPath;
import com.calnolio.http.client.configuration.TlsConfiguration;
import com.calnolio.http.client.configuration.spi.HttpClientConfigService;

import java.util.Optional;

/**
 * The caller's configuration: no user key store, no proxy, and no certificate trusted beyond the
 * platform's.
 */
public final class ExampleConfigService implements HttpClientConfigService {

  @Override
  public TlsConfiguration getTlsConfig() {
    return new TlsConfiguration() {
      @Override
      public Optional<FileSystemPath> getUserKeyStore() {
        return Optional.empty();
      }

      @Override
      public KeyStorePasswordCallback getKeyStorePasswordCallback() {
        // No password is ever given, whatever the attempt count.
        return (storeFile, attempts) -> Optional.empty();
      }

      @Override
      public TrustCertificateCallback getTrustCertificateCallback() {
        return (certificate, resource) -> false;
      }
    };
  }

  @Override
  public ProxySettings getSwManagerProxySettings() {
    return ProxySettings.NO_PROXY;
  }
}
