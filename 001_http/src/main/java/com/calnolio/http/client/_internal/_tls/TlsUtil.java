package com.calnolio.http.client._internal._tls;

import com.calnolio.base.crypto.ClearableCharArray;
import com.calnolio.base.crypto.Password;
import com.calnolio.file.FileSystemPath;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.configuration.TlsConfiguration;
import com.calnolio.http.client.configuration.spi.HttpClientConfigService;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TLS settings of the HTTP clients: client certificates from the user key store, trust through
 * {@link CombinedTrustManager}, and the user's decision on certificates that nothing trusts.
 */
public final class TlsUtil {

  private static final Logger logger = LogManager.getLogger(TlsUtil.class);

  /** The user key store once read; kept for later clients, as is its accepted password. */
  @Nullable private static KeyStore userKeyStore;
  @Nullable private static Password userKeyStorePassword;

  private TlsUtil() {
  }

  /** A new context with the user's client certificates and the combined trust managers. */
  @NotNull
  public static SSLContext getSslContext() throws ClientException {
    try {
      // A new context on every call, so the clients built from different calls share no TLS
      // session state. When getKeyManagers gives null, the installed providers' default key
      // managers are used instead.
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(getKeyManagers(), CombinedTrustManager.getTrustManagers(), null);
      return context;
    } catch (GeneralSecurityException e) {
      throw new ClientException(ClientException.Reason.TLS_ERROR, e);
    }
  }

  /**
   * The context's defaults, unchanged; protocols and cipher suites come from the platform.
   */
  @NotNull
  public static SSLParameters getSslParameters(@NotNull SSLContext context) {
    return context.getDefaultSSLParameters();
  }

  /**
   * Offers the certificate that nothing trusted to the user's callback; when the user trusts it,
   * the platform trust manager accepts it from now on.
   *
   * @return true when the request should be sent again
   */
  public static boolean handleUntrustedCertificateError(@NotNull ClientException error, @NotNull URI uri)
      throws CertificateException {
    Optional<UnknownCertificateException> unknown = UnknownCertificateException.getUnknownCertificateException(error);
    if (unknown.isEmpty()) {
      return false;
    }
    X509Certificate certificate = unknown.get().getCertificate();
    if (!getTlsConfiguration().getTrustCertificateCallback().checkTrusted(certificate, uri)) {
      return false;
    }
    logger.debug("untrusted certificate accepted by the user for " + uri);
    // If the user trusts the certificate but no platform trust manager is found, the original
    // UnknownCertificateException is thrown, so the request is not sent again.
    CombinedTrustManager.findPlatformTrustManager().orElseThrow(unknown::get).accept(certificate);
    return true;
  }

  /**
   * Reads the user key store file, asking the callback for its password until one opens it. With
   * no password at all, only its certificates are read.
   */
  @NotNull
  static synchronized KeyStore loadUserKeyStore(@NotNull FileSystemPath path) throws ClientException {
    // Once a store is read, later calls return it without reading the file again. The path given
    // is not compared with the one that was read.
    if (userKeyStore != null) {
      return userKeyStore;
    }
    TlsConfiguration.KeyStorePasswordCallback callback = getTlsConfiguration().getKeyStorePasswordCallback();
    // The callback is told how many passwords failed before, starting at 0, so it can tell a first
    // request from a retry.
    for (int attempts = 0; ; attempts++) {
      Optional<Password> password = callback.getPassword(path, attempts);
      if (password.isEmpty()) {
        // An empty answer to the first request opens the store without a password, with
        // certificates only. An empty answer after a wrong password means the user gave up.
        if (attempts > 0) {
          throw new ClientException(ClientException.Reason.WRONG_KEY_STORE_PASSWORD, "No correct password for " + path);
        }
        userKeyStore = readKeyStore(path, null);
        return userKeyStore;
      }
      // The plain-text copy is cleared when the block ends, whether or not the read succeeds.
      try (ClearableCharArray plainText = password.get().toPlainText()) {
        userKeyStore = readKeyStore(path, plainText.array());
      }
      // readKeyStore returns null for a wrong password. userKeyStore then stays null, so the loop
      // asks again.
      if (userKeyStore != null) {
        // The password is kept because getKeyManagers needs it again to unlock the private keys.
        userKeyStorePassword = password.get();
        return userKeyStore;
      }
      logger.debug("wrong password for key store " + path);
    }
  }

  @Nullable
  private static KeyManager[] getKeyManagers() throws ClientException {
    // A configured path that is not an existing file counts as no key store, and no client
    // certificate is offered.
    Optional<FileSystemPath> path = getTlsConfiguration().getUserKeyStore().filter(FileSystemPath::isExistingFile);
    if (path.isEmpty()) {
      return null;
    }
    KeyStore keyStore = loadUserKeyStore(path.get());
    Password password = userKeyStorePassword;
    if (password == null) {
      // Read without a password: its keys can't be used.
      return null;
    }
    try (ClearableCharArray plainText = password.toPlainText()) {
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The keys must use the same password as the store, since the store's password is the one
      // passed here.
      factory.init(keyStore, plainText.array());
      return factory.getKeyManagers();
    } catch (GeneralSecurityException e) {
      throw new ClientException(ClientException.Reason.KEY_STORE_ERROR, e);
    }
  }

  /**
   * @return null when the password is wrong
   */
  @Nullable
  private static KeyStore readKeyStore(@NotNull FileSystemPath path, char @Nullable [] password) throws ClientException {
    try {
      return KeyStore.getInstance(path.toPath().toFile(), password);
    } catch (IOException e) {
      // KeyStore reports a wrong password as an IOException caused by UnrecoverableKeyException.
      // Any other I/O failure, such as a missing or corrupt file, is an error.
      if (e.getCause() instanceof UnrecoverableKeyException) {
        return null;
      }
      throw new ClientException(ClientException.Reason.KEY_STORE_ERROR, e);
    } catch (GeneralSecurityException e) {
      throw new ClientException(ClientException.Reason.KEY_STORE_ERROR, e);
    }
  }

  @NotNull
  private static TlsConfiguration getTlsConfiguration() {
    return HttpClientConfigService.INSTANCE.getTlsConfig();
  }
}
