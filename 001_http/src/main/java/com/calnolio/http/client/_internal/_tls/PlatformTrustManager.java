package com.calnolio.http.client._internal._tls;

import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.http.client._internal._tls._windows.WindowsTrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Trusts what the platform trusts (the Windows certificate store on Windows, the JDK's trust store
 * elsewhere) and the certificates that the user accepted through the trust callback.
 */
final class PlatformTrustManager implements X509TrustManager {

  /** The one instance, which CombinedTrustManager puts last. */
  static final PlatformTrustManager INSTANCE = new PlatformTrustManager();

  @NotNull private final X509TrustManager platform;
  /**
   * Accepted certificates are kept in memory only. The set is concurrent so that accept can run
   * during handshakes on other threads.
   */
  @NotNull private final Set<X509Certificate> accepted = ConcurrentHashMap.newKeySet();

  private PlatformTrustManager() {
    // The platform source is chosen once, when the class is initialized.
    this.platform = OperatingSystem.get() == OperatingSystem.WINDOWS ? new WindowsTrustManager() : jdkTrustManager();
  }

  /** Trusts the given server certificate from now on. */
  void accept(@NotNull X509Certificate certificate) {
    accepted.add(certificate);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Client checks go only to the platform; certificates the user accepted are not consulted
    // here.
    platform.checkClientTrusted(chain, authType);
  }

  /**
   * @throws UnknownCertificateException carrying the server's certificate, when neither the
   *         platform nor the user trusts it
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Only the leaf certificate is looked up. An exact match skips the platform check entirely.
    if (chain.length > 0 && accepted.contains(chain[0])) {
      return;
    }
    try {
      platform.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new UnknownCertificateException(chain[0], e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // The accepted issuers include the certificates the user accepted.
    return Stream.concat(Stream.of(platform.getAcceptedIssuers()), accepted.stream()).toArray(X509Certificate[]::new);
  }

  @NotNull
  private static X509TrustManager jdkTrustManager() {
    try {
      return jdkTrustManager(null);
    } catch (GeneralSecurityException e) {
      throw new ShouldNeverHappenException(e);
    }
  }

  /** The JDK's X509 trust manager over the given store; null stands for the JDK's own trust store. */
  @NotNull
  static X509TrustManager jdkTrustManager(@Nullable KeyStore store) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null store makes the factory use the JDK's default trust store.
    factory.init(store);
    // The factory may return several managers; the first X509 one is used.
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager x509) {
        return x509;
      }
    }
    throw new ShouldNeverHappenException("the JDK has no X509 trust manager");
  }
}
