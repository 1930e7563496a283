package com.calnolio.http.client._internal._proxy;

import com.calnolio.base.misc.ProxySettings;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Proxy rules shared by requests, web sockets and proxy authentication.
 */
public final class Proxies {

    public static final ProxySettings NO_PROXY = ProxySettings.NO_PROXY;

    /**
     * One entry of a proxy server list, such as {@code http=proxy:8080} or {@code proxy:8080}: group
     * 1 is the optional scheme, group 3 the host and group 4 the optional {@code :port}.
     */
    public static final Pattern PROXY_HOST_PATTERN = Pattern.compile("^(?:([A-Za-z][A-Za-z0-9+.-]*)(=))?([^=:;\\s]+)(:\\d+)?$");

    private Proxies() {
    }

    /**
     * Returns false for a local host when local hosts bypass the proxy, and for a host that matches
     * one of the no-proxy entries ({@code *} stands for any characters); true otherwise.
     */
    public static boolean isProxyEnabledForHost(@NotNull String host, boolean bypassLocal, @NotNull String... noProxyHosts) {
        // Local hosts are checked before the no-proxy list.
        if (bypassLocal && isLocal(host)) {
            return false;
        }
        for (String noProxyHost : noProxyHosts) {
            // Entries are trimmed, and an empty entry matches no host.
            if (matches(host, noProxyHost.trim())) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    public static ProxySelector createProxySelector(@NotNull ProxySettings settings) {
        return switch (settings.mode) {
            case NONE -> HttpClient.Builder.NO_PROXY;
            case SYSTEM -> new SystemProxySelector();
            case MANUAL -> new ManualProxySelector(settings.host, settings.port, settings.bypassLocal);
        };
    }

    /**
     * The address of the proxy that a request to the given URI goes through; empty when it goes
     * direct.
     */
    @NotNull
    public static Optional<InetSocketAddress> calcProxyAddress(@NotNull ProxySettings settings, @NotNull URI uri) {
        // A selector that offers only DIRECT yields an empty result; otherwise the first
        // non-direct proxy is used.
        return createProxySelector(settings).select(uri).stream()
                .filter(proxy -> proxy.type() != Proxy.Type.DIRECT)
                .map(proxy -> (InetSocketAddress) proxy.address())
                .findFirst();
    }

    /**
     * The source of the proxy credentials of these settings; null when they carry none.
     */
    @Nullable
    public static Authenticator createPasswordAuthenticator(@NotNull ProxySettings settings) {
        // Both a user name and a password are needed; without either one, no proxy authentication
        // takes place.
        if (settings.userName == null || settings.password == null) {
            return null;
        }
        return switch (settings.mode) {
            // The NONE mode never authenticates, even when credentials are set.
            case NONE -> null;
            case SYSTEM -> ProxyAuthenticator.createSystemAuthenticator(settings.userName.value, settings.password);
            case MANUAL -> ProxyAuthenticator.createManualAuthenticator(
                    settings.host, settings.port, settings.userName.value, settings.password, settings.bypassLocal);
        };
    }

    private static boolean isLocal(@NotNull String host) {
        String name = host.toLowerCase(Locale.ROOT);
        if (name.startsWith("[") && name.endsWith("]")) {
            // Brackets are removed from IPv6 literals: "[::1]" becomes "::1".
            name = name.substring(1, name.length() - 1);
        }
        // A name without a dot is on the local network, as is any loopback address.
        return name.equals("localhost") || name.startsWith("127.") || name.equals("::1")
                || (!name.contains(".") && !name.contains(":"));
    }

    private static boolean matches(@NotNull String host, @NotNull String pattern) {
        if (pattern.isEmpty()) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty parts, so a leading or trailing star still becomes ".*":
        // "*.example" matches "a.example".
        for (String part : pattern.split("\\*", -1)) {
            if (!regex.isEmpty()) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        // The whole host must match, ignoring case; the quoted parts make dots literal.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches();
    }
}
