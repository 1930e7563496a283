/*
 * Leaves the trust decision to the native certificate functions: only the first certificate of the
 * chain is checked, with the flag set for client chains and cleared for server chains. The auth
 * type is ignored, and no accepted issuers are reported.
 */
package com.calnolio.http.client._internal._tls._windows;

import com.calnolio.osnative.NativeAccess;
import com.calnolio.osnative.functions.CertificateFunctions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which uses windows trust manager.
 */
public final class WindowsTrustManager implements X509TrustManager {
  private CertificateFunctions certificateFunctions = NativeAccess.tryGet(NativeAccess.Functions.CERTIFICATES);

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // An empty chain makes chain[0] throw ArrayIndexOutOfBoundsException rather than
    // CertificateException.
    if(!certificateFunctions.verifyCertificate(chain[0], true)){
      throw new CertificateException("Not trusted!");
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if(!certificateFunctions.verifyCertificate(chain[0], false)){
      throw new CertificateException("Not trusted!");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Always empty, so this manager adds nothing to CombinedTrustManager.getAcceptedIssuers.
    return new X509Certificate[0];
  }
}
