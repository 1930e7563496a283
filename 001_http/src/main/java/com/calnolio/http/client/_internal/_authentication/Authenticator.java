package com.calnolio.http.client._internal._authentication;

import com.calnolio.base.crypto.Password;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutableRequest;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal._proxy.Proxies;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts authentication on a request and sends it.
 */
public interface Authenticator {

    @NotNull
    <T, R extends ExecutionResponse<T>, REQ extends ExecutableRequest<T, R, REQ>> CompletableFuture<R> authenticate(
            @NotNull REQ request,
            @NotNull InetSocketAddress address,
            @NotNull RequestSender<T, R, REQ> sender
    ) throws ClientException;

    /**
     * Answers the challenge of the given response, or, with a null response, authenticates up front
     * where the authenticator can.
     */
    @NotNull
    static Authenticator getServerAuthenticator(@NotNull ServerAuthenticator authenticator,
                                                @Nullable ExecutionResponse<?> response) throws ClientException {
        // A ServerAuthenticator that already is a PluginHook is used as it is; any other is
        // wrapped in a ServerAuthenticatorPlugin.
        PluginAuthenticator.PluginHook hook = authenticator instanceof PluginAuthenticator.PluginHook pluginHook
                ? pluginHook
                : new ServerAuthenticatorPlugin(authenticator);
        return new PluginAuthenticator(hook, response);
    }

    /**
     * Answers a proxy's challenge with the credentials of the settings, in the scheme that the
     * challenge asks for; empty when the settings carry no credentials or no scheme fits.
     */
    @NotNull
    static Optional<Authenticator> getProxyAuthenticator(@NotNull ProxySettings settings,
                                                         @NotNull ExecutionResponse<?> response) throws ClientException {
        // Null when the settings lack a user name or a password, or when the proxy mode is NONE.
        java.net.Authenticator passwords = Proxies.createPasswordAuthenticator(settings);
        if (passwords == null) {
            return Optional.empty();
        }
        // Digest is tried before Basic, so when a proxy offers both schemes, the password goes out
        // only as a digest. The first authenticator that accepts the challenge is the one used.
        for (BaseAuthenticator hook : List.of(new DigestAuthenticator(null, passwords, true),
                new BasicAuthenticator(null, passwords, true))) {
            if (hook.startAuthentication(response)) {
                return Optional.of(new PluginAuthenticator(hook, response));
            }
        }
        return Optional.empty();
    }

    /**
     * The proxy authentication that the proxy at this address accepted before with these
     * credentials.
     */
    @NotNull
    static Optional<Authenticator> getCachedProxyAuthenticator(@NotNull InetSocketAddress proxyAddress,
                                                               @Nullable String userName,
                                                               @Nullable Password password) {
        // Found only when the proxy address, user name and password all match an earlier
        // successful authentication.
        return PluginAuthenticator.findCached(proxyAddress, userName, password);
    }
}
