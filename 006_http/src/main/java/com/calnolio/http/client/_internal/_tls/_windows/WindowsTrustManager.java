/*
 * Makes JSSE trust decisions by handing the leaf certificate of each chain to operating-system
 * verification and throwing CertificateException when it is rejected; client and server checks
 * differ only in the boolean flag passed.
 */
package com.calnolio.http.client._internal._tls._windows;

import com.calnolio.osnative.NativeAccess;
import com.calnolio.osnative.functions.CertificateFunctions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class WindowsTrustManager implements X509TrustManager
{
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Only chain[0] is passed, so an empty chain fails with ArrayIndexOutOfBoundsException
        // before any verification runs.
        if (!certificateFunctions.verifyCertificate(chain[0], true))
        {
            throw new CertificateException("Not trusted!");
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (!certificateFunctions.verifyCertificate(chain[0], false))
        {
            throw new CertificateException("Not trusted!");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // A new empty array on each call, so no acceptable issuers are advertised.
        return new X509Certificate[0];
    }

    // Native certificate verification provided by the operating system
    private CertificateFunctions certificateFunctions = NativeAccess.tryGet(NativeAccess.Functions.CERTIFICATES);
}
