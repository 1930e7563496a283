/*
 * Stand-in for com.calnolio.osnative (not available): in place of the Windows certificate store,
 * certificates are verified against the JDK's default trust store.
 */
package com.calnolio.osnative.functions;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Verifies certificates with the JDK's default trust manager.
 */
public final class TrustStoreCertificateFunctions implements CertificateFunctions {

  @NotNull private final X509TrustManager trustManager;

  private TrustStoreCertificateFunctions(@NotNull X509TrustManager trustManager) {
    this.trustManager = trustManager;
  }

  /**
   * Returns null when the JDK offers no default X509 trust manager.
   */
  @Nullable
  public static CertificateFunctions create() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager x509) {
          return new TrustStoreCertificateFunctions(x509);
        }
      }
      return null;
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      return null;
    }
  }

  @Override
  public boolean verifyCertificate(@NotNull X509Certificate certificate, boolean client) {
    X509Certificate[] chain = {certificate};
    String authType = certificate.getPublicKey().getAlgorithm();
    try {
      if (client) {
        trustManager.checkClientTrusted(chain, authType);
      } else {
        trustManager.checkServerTrusted(chain, authType);
      }
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }
}
