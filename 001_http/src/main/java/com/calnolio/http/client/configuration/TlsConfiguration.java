package com.calnolio.http.client.configuration;

import com.calnolio.base.crypto.Password;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * For setting on an {@link com.calnolio.http.client.HttpClientBuilder} determine the behavior of TLS authentication
 * for this WebSocketManager.
 */
public interface TlsConfiguration {
	/**
	 * If this is specified, the given KeyStore file will first be used to load client certificates for TLS
	 * authentication. Only if this fails it will use the OS's certificate store as fallback.
	 */
	@NotNull Optional<FileSystemPath> getUserKeyStore();

	/**
	 * This callback is invoked, when a user certificate KeyStore is encountered but its password is unknown.
	 * the password will be obtained from this callback. If the callback returns a non-empty Optional, the
	 * password obtained is tried to access the KeyStore.
	 * The obtained password will only be kept as long as the HttpClient runs, and is not made accessible in any way.
	 * This value can be ignored if {@link #getUserKeyStore()} is an empty Optional.
	 */
	@NotNull KeyStorePasswordCallback getKeyStorePasswordCallback();

	/**
	 * This callback is invoked, if a TLS server certifies a URL that is not trusted by the user-provided
	 * TrustStore / the OS certificate store (or if no TrustStore exists). The callback is given the certificate
	 * obtained from the server as well as the URL that the application requests. The callback is expected to
	 * verify integrity and trust level for the given certificate, alternatively it can allow the connection
	 * regardless of the obtained certificate by returning true.
	 */
	@NotNull TrustCertificateCallback getTrustCertificateCallback();

	/**
	 * Returning an empty Optional gives no password to try for the store.
	 */
	@FunctionalInterface
	interface KeyStorePasswordCallback {
		/**
		 * passwordAttempts counts the tries so far, letting the callback give up after several
		 * wrong passwords.
		 */
		@NotNull Optional<Password> getPassword(@NotNull FilePath storeFile, int passwordAttempts);
	}

	@FunctionalInterface
	interface TrustCertificateCallback {
		/**
		 * Returning true accepts the connection with this certificate even though it is not
		 * otherwise trusted.
		 */
		boolean checkTrusted(@NotNull X509Certificate certificate, @NotNull URI resource);
	}
}
