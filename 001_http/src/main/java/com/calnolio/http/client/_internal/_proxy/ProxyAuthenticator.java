/*
 * Answers JDK authentication requests with one fixed username and password, but only for requests
 * aimed at the proxy. getPasswordAuthentication first asks the subclass whether the proxy applies
 * to the URL, then compares the requesting host and port with the subclass's proxy address. One
 * subclass reads that address from the OS settings on each request; the other uses manually
 * configured values.
 */
package com.calnolio.http.client._internal._proxy;

import com.calnolio.base.crypto.ClearableCharArray;
import com.calnolio.base.crypto.Password;
import com.calnolio.http.client.OSProxySettings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Supplies the proxy credentials only for requests directed at the proxy's own host and port. */
abstract class ProxyAuthenticator extends Authenticator {

    /**
     * Returns null when OS proxy settings are not supported on this platform, so callers must
     * handle having no authenticator.
     */
    static @Nullable Authenticator createSystemAuthenticator(final @NotNull String username, final @NotNull Password password) {
        if (OSProxySettings.isSupported()) return new SystemProxyAuthenticator(username, password);
        else return null;
    }

    static Authenticator createManualAuthenticator(
        final @NotNull String host,
        final int port,
        final @NotNull String username,
        final @NotNull Password password,
        final boolean bypassForLocalAddresses
    ) {
        return new ManualProxyAuthenticator(host, port, username, password, bypassForLocalAddresses);
    }

    private ProxyAuthenticator(final @NotNull String username, final @NotNull Password password) {
        this.username = username;
        this.password = password;
    }



    private final @NotNull String username;
    private final @NotNull Password password;

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // isEnabled must run first, because the system variant reads the OS settings there and its
        // getHost and getPort depend on that read.
        if (!isEnabled(getRequestingURL())) return null;
        // A null proxy host never matches, so no credentials are given in that case.
        if (!(getRequestingHost().equals(getHost()) && getRequestingPort() == getPort())) return null;
        // The plaintext array is held only inside this try block and is closed on exit.
        try (ClearableCharArray pwd = password.toPlainText()) {
            return new PasswordAuthentication(username, pwd.array());
        }
    }

    protected abstract boolean isEnabled(@NotNull URL requestUrl);

    protected abstract @Nullable String getHost();

    protected abstract int getPort();



    private static final class SystemProxyAuthenticator extends ProxyAuthenticator {
        /**
         * Holds the settings from the latest isEnabled call, so getHost and getPort reflect
         * whichever request read them last.
         */
        private @Nullable OSProxySettings settings;

        SystemProxyAuthenticator(final @NotNull String username, final @NotNull Password password) {
            super(username, password);
        }

        @Override
        protected boolean isEnabled(final @NotNull URL requestUrl) {
            settings = OSProxySettings.read(requestUrl.getProtocol());
            return settings.isEnabledForHost(requestUrl.getHost());
        }

        @Override
        protected @Nullable String getHost() {
            assert settings != null;
            return settings.host;
        }

        @Override
        protected int getPort() {
            assert settings != null;
            return settings.port;
        }

    }


    private static final class ManualProxyAuthenticator extends ProxyAuthenticator {

        private final @NotNull String host;
        private final int port;
        private final boolean bypassLocal;

        @SuppressWarnings("SameParameterValue") ManualProxyAuthenticator(
            final @NotNull String host, final int port,
            final @NotNull String username,
            final @NotNull Password password,
            final boolean bypassLocal
        ) {
            super(username, password);
            this.host = host;
            this.port = port;
            this.bypassLocal = bypassLocal;
        }

        @Override
        protected boolean isEnabled(final @NotNull URL requestUrl) {
            return Proxies.isProxyEnabledForHost(requestUrl.getHost(), bypassLocal);
        }

        @Override
        protected @NotNull String getHost() {
            return host;
        }

        @Override
        protected int getPort() {
            // Without a configured port the scheme picks the default: for example, port 0 with an
            // https request gives 443, and any other scheme gives 80.
            if (port > 0) return port;
            if (getRequestingScheme().equalsIgnoreCase("https")) return 443;
            return 80;
        }

    }

}
