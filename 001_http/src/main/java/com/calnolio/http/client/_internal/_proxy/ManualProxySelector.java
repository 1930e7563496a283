/*
 * Routes http and https requests through one fixed HTTP proxy when Proxies.isProxyEnabledForHost
 * allows the target host, and sends all other requests, including other schemes, direct.
 */
package com.calnolio.http.client._internal._proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ManualProxySelector extends ProxySelector {

    private static final List<Proxy> NO_PROXY_LIST = List.of(Proxy.NO_PROXY);

    private final List<Proxy> httpProxies;
    private final List<Proxy> httpsProxies;
    private final boolean bypassLocal;

    @SuppressWarnings("SameParameterValue")
    ManualProxySelector(
        final @NotNull String host,
        final int port,
        final boolean bypassLocal
    ) {
        // Without an explicit port, the default port of the respective scheme is used.
        this.httpProxies = List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port > 0 ? port : 80)));
        // HTTPS also uses an HTTP-type proxy. With a port of 0 or less, http targets go to host:80
        // and https targets to host:443.
        this.httpsProxies = List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port > 0 ? port : 443)));
        this.bypassLocal = bypassLocal;
    }

    @Override
    public List<Proxy> select(final URI uri) {
        if (Proxies.isProxyEnabledForHost(uri.getHost(), bypassLocal)) {
            if (uri.getScheme().equalsIgnoreCase("http")) return httpProxies;
            else if (uri.getScheme().equalsIgnoreCase("https")) return httpsProxies;
        }
        return NO_PROXY_LIST;
    }

    /**
     * Failures are not recorded, so a proxy that failed is still returned by later select calls.
     */
    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        //Do nothing.
    }

}
