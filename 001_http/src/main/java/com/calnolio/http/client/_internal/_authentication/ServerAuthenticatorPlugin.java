/*
 * Adapts a public ServerAuthenticator to PluginAuthenticator's hook interface, passing on start,
 * header and query-parameter requests. It reports itself as a server hook that is not reusable, so
 * PluginAuthenticator never caches it.
 */
package com.calnolio.http.client._internal._authentication;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal.ImmutableHeader;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerAuthenticatorPlugin implements PluginAuthenticator.PluginHook {
    @NotNull
    private final ServerAuthenticator authenticator;

    public ServerAuthenticatorPlugin(
            @NotNull ServerAuthenticator authenticator
    ) {
        this.authenticator = authenticator;
    }

    @Override
    public boolean startAuthentication(@Nullable ExecutionResponse<?> response) throws ClientException {
        // A missing response becomes an empty immutable header before the authenticator sees it.
        return this.authenticator.startAuthentication(response == null ? new ImmutableHeader(Map.of()) : response.httpHeader());
    }

    @Override
    @NotNull
    public RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthHeaders(@NotNull HttpMethod method, @NotNull URI uri, @NotNull String host, int port) throws ClientException {
        // Host and port are dropped; the ServerAuthenticator works only from the method and URI.
        return this.authenticator.getAuthHeaders(method, uri);
    }

    @Override
    @NotNull
    public RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthQueryParameters(@NotNull HttpMethod method, @NotNull URI uri, @NotNull String host, int port) throws ClientException {
        return this.authenticator.getAuthQueryParameters(method, uri);
    }

    @Override
    public boolean isForProxy() {
        // False, so PluginAuthenticator uses the plain request method rather than the proxy
        // method.
        return false;
    }

    @Override
    public boolean isReusable() {
        return false;
    }
}
