package com.calnolio.http.client._internal._tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Certificate exception containing an unknown certificate.
 */
public final class UnknownCertificateException extends CertificateException {
  private final X509Certificate certificate;

  /** Create new instance */
  UnknownCertificateException(X509Certificate certificate, CertificateException ex) {
    super(ex);
    this.certificate = certificate;
  }

  /** Try to get an inner {@code UnknownCertificateException} from the given exception. */
  public static Optional<UnknownCertificateException> getUnknownCertificateException(@NotNull Throwable ex) {
    // The given exception itself is never tested, only its causes, so a top-level
    // UnknownCertificateException yields empty unless it is wrapped.
    while (true) {
      ex = ex.getCause();
      if (ex instanceof UnknownCertificateException) {
        return Optional.of((UnknownCertificateException) ex);
      } else if (ex == null) {
        return Optional.empty();
      }
    }
  }

  /** Get the certificate that is unknown to the current configuration. */
  public X509Certificate getCertificate() {
    return certificate;
  }
}
