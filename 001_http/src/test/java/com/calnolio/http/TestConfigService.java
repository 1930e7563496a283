package com.calnolio.http;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.FileSystemPath;
import com.calnolio.http.client.configuration.TlsConfiguration;
import com.calnolio.http.client.configuration.spi.HttpClientConfigService;

import java.util.Optional;

/**
 * The tests' configuration, found through the ServiceLoader as a caller's would be. Each test class
 * runs in its own JVM, so a test may set these before its first request.
 */
public final class TestConfigService implements HttpClientConfigService {

  /**
   * These fields are volatile so that values set by the test thread are seen by the client's
   * threads.
   */
  public static volatile Optional<FileSystemPath> userKeyStore = Optional.empty();
  /**
   * By default no password is given, so a key store is read with certificates only, and no unknown
   * certificate is trusted.
   */
  public static volatile TlsConfiguration.KeyStorePasswordCallback passwordCallback = (file, attempts) -> Optional.empty();
  public static volatile TlsConfiguration.TrustCertificateCallback trustCallback = (certificate, uri) -> false;

  @Override
  public TlsConfiguration getTlsConfig() {
    return new TlsConfiguration() {
      @Override
      public Optional<FileSystemPath> getUserKeyStore() {
        return userKeyStore;
      }

      @Override
      public KeyStorePasswordCallback getKeyStorePasswordCallback() {
        // The lambdas read the static fields on every call. A change after getTlsConfig has run
        // still takes effect.
        return (file, attempts) -> passwordCallback.getPassword(file, attempts);
      }

      @Override
      public TrustCertificateCallback getTrustCertificateCallback() {
        return (certificate, uri) -> trustCallback.checkTrusted(certificate, uri);
      }
    };
  }

  @Override
  public ProxySettings getSwManagerProxySettings() {
    return ProxySettings.NO_PROXY;
  }
}
