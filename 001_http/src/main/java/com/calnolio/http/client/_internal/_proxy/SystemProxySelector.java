/*
 * Resolves the proxy for each http or https request from the OS settings, which are read again on
 * every select call, and goes direct for other schemes or for hosts the settings exclude.
 */
package com.calnolio.http.client._internal._proxy;

import com.calnolio.http.client.OSProxySettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

final class SystemProxySelector extends ProxySelector {

    @Override
    public synchronized List<Proxy> select(final URI uri) {
        String protocol = uri.getScheme().toLowerCase(Locale.ROOT);
        if (protocol.equals("http") || protocol.equals("https")) {
            OSProxySettings settings = OSProxySettings.read(protocol);
            if (settings.isEnabledForHost(uri.getHost())) {
                // Building an InetSocketAddress from a host name resolves that name here, when the
                // proxy entry is created.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.host, settings.port)));
            }
        }
        return List.of(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        //Do nothing.
    }

}
