/* Stand-in for com.calnolio.osnative (not available): certificate functions of the platform. */
package com.calnolio.osnative.functions;

import java.security.cert.X509Certificate;

import org.jetbrains.annotations.NotNull;

/**
 * Verifies certificates against the platform's certificate store.
 */
public interface CertificateFunctions {

  /**
   * @param certificate the certificate to verify
   * @param client true for a client certificate, false for a server certificate
   * @return true when the platform trusts the certificate
   */
  boolean verifyCertificate(@NotNull X509Certificate certificate, boolean client);
}
