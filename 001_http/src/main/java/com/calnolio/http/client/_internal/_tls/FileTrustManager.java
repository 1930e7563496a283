package com.calnolio.http.client._internal._tls;

import com.calnolio.file.FileSystemPath;
import com.calnolio.http.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

/**
 * Trusts the certificates of the user key store: a key store file, or a folder of certificate
 * files.
 */
final class FileTrustManager implements X509TrustManager {

  /**
   * The JDK's manager over the user's certificates alone.
   */
  @NotNull private final X509TrustManager delegate;

  FileTrustManager(@NotNull FileSystemPath path) throws ClientException {
    // An existing folder is read file by file; any other path is loaded as a key store.
    KeyStore trusted = path.isExistingDirectory() ? readCertificates(path.toPath()) : TlsUtil.loadUserKeyStore(path);
    try {
      delegate = PlatformTrustManager.jdkTrustManager(trusted);
    } catch (GeneralSecurityException e) {
      throw new ClientException(ClientException.Reason.KEY_STORE_ERROR, e);
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The empty-store check runs before delegating, so the caller gets a CertificateException
    // rather than a RuntimeException.
    requireCertificates();
    delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    requireCertificates();
    delegate.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }

  /**
   * A user key store that yields no certificates (read without its password, or an empty folder)
   * trusts none of its own; the JDK's manager would throw a RuntimeException in place of this.
   */
  private void requireCertificates() throws CertificateException {
    if (getAcceptedIssuers().length == 0) {
      throw new CertificateException("the user key store holds no readable certificates");
    }
  }

  /** Every certificate in the folder's files; files that hold none are passed over. */
  @NotNull
  private static KeyStore readCertificates(@NotNull Path folder) throws ClientException {
    try (Stream<Path> files = Files.list(folder)) {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty store; a KeyStore takes no entries until it has been
      // loaded.
      store.load(null, null);
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      // Only regular files are read. Sorting keeps the aliases in the same order on every run.
      for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
        List<? extends Certificate> certificates;
        try (InputStream in = Files.newInputStream(file)) {
          // One file may hold several certificates, for example a PEM bundle. They are copied
          // before the stream closes.
          certificates = List.copyOf(factory.generateCertificates(in));
        } catch (CertificateException e) {
          // A file that is not a certificate is skipped. A folder without any certificates leads
          // to rejection in requireCertificates.
          continue;
        }
        for (int i = 0; i < certificates.size(); i++) {
          // The aliases "ca.pem#0", "ca.pem#1" stay unique within the folder.
          store.setCertificateEntry(file.getFileName() + "#" + i, certificates.get(i));
        }
      }
      return store;
    } catch (IOException | GeneralSecurityException e) {
      throw new ClientException(ClientException.Reason.KEY_STORE_ERROR, e);
    }
  }
}
