/*
 * Builds the Authorization or Proxy-Authorization header for one scheme from credentials that a
 * java.net.Authenticator supplies, and picks the matching challenge out of a response.
 * getAuthHeaders asks for a password, has the subclass format it through formatCredentials, and
 * then zeroes the password characters. The proxy flag selects the header names, the requestor type
 * and the failure reason, and it is also what isReusable returns. Query parameters are always
 * empty. Response-based startAuthentication passes on to the header-based startAuthentication that
 * ServerAuthenticator declares.
 */
package com.calnolio.http.client._internal._authentication;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal.ExecutionResponse;
import com.calnolio.http.client._internal.HttpHeader;

import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseAuthenticator implements PluginAuthenticator.PluginHook, ServerAuthenticator {
    // format realm="<realm>", password is char[] from client
    // enforce realm if specified
    @NotNull
    private final String scheme;
    private final boolean proxy;
    /**
     * When set, findChallenge accepts only challenges that name this realm, and it is passed as
     * the prompt when asking for a password.
     */
    @Nullable
    private final String realm;
    /**
     * With no password source, getAuthHeaders returns an empty map.
     */
    @Nullable
    private final java.net.Authenticator passwordAuthenticator;

    BaseAuthenticator(@NotNull String scheme, @Nullable String realm, @Nullable java.net.Authenticator passwordAuthenticator, boolean proxy) {
        this.scheme = scheme;
        this.passwordAuthenticator = passwordAuthenticator;
        this.proxy = proxy;
        this.realm = realm;
    }

    @NotNull
    abstract String formatCredentials(@NotNull HttpMethod method, @NotNull URI uri, @NotNull PasswordAuthentication passwordAuthentication);

    @NotNull
    @Override
    public RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthHeaders(@NotNull HttpMethod method, @NotNull URI uri, @NotNull String host, int port) throws ClientException {
        WMap<String, RList<String>> headers = WMap.of();
        PasswordAuthentication passwordAuthentication = null;
        // Formatting stays inside the try so that the finally block wipes the password even when
        // formatCredentials throws.
        try {
            passwordAuthentication = requestPassword(host, port, uri);
            if (passwordAuthentication != null) {
                // Value is the scheme, a space and the formatted credentials, for example "basic "
                // followed by the subclass's encoding.
                headers.force(authHeaderName(), IList.of(this.scheme + " " + formatCredentials(method, uri, passwordAuthentication)));
            }
        } catch (MalformedURLException e) {
            // The MalformedURLException comes from uri.toURL() in requestPassword.
            throw new ClientException(this.proxy ? ClientException.Reason.PROXY_AUTHENTICATION_FAILED : ClientException.Reason.AUTHENTICATION_FAILED, e);
        } finally {
            if (passwordAuthentication != null) {
                // PasswordAuthentication.getPassword returns a reference to its own array, so
                // filling it clears the password that the authenticator handed out.
                Arrays.fill(passwordAuthentication.getPassword(), '\0');
            }
        }
        return IMap.ofAll(headers);
    }

    @NotNull
    @Override
    public final RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthQueryParameters(
            @NotNull HttpMethod method,
            @NotNull URI uri,
            @NotNull String host,
            int port
    ) {
        return IMap.of();
    }

    @NotNull
    @Override
    public RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthHeaders(@NotNull HttpMethod method, @NotNull URI uri) throws ClientException {
        // A URI with no explicit port gives -1 here, and that is the port passed on to the
        // password request.
        return getAuthHeaders(method, uri, uri.getHost(), uri.getPort());
    }

    @NotNull
    @Override
    public RMap<@NotNull String, @NotNull RList<@NotNull String>> getAuthQueryParameters(@NotNull HttpMethod method, @NotNull URI uri) {
        return getAuthQueryParameters(method, uri, uri.getHost(), uri.getPort());
    }

    @Override
    public boolean startAuthentication(@Nullable ExecutionResponse<?> response) throws ClientException {
        // A missing response becomes an empty header, so the challenge check finds nothing.
        return startAuthentication(response == null ? new HttpHeader() : response.httpHeader());
    }

    @Override
    public boolean isReusable() {
        return this.proxy;
    }

    @Override
    public boolean isForProxy() {
        return this.proxy;
    }

    @Nullable
    String getRealm() {
        return this.realm;
    }

    /**
     * Returns the first challenge of this scheme when no realm is set, otherwise the first one
     * whose realm matches, or null. Only the header value is lowercased before the prefix test, so
     * a challenge matches only if scheme is in lowercase.
     */
    @Nullable String findChallenge(@Nullable RHttpHeader header) {
        if (header != null) {
            ObjectIterable<String> challenges = header
                    .allValues(challengeHeaderName())
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(this.scheme + " "));

            if (this.realm == null) {
                return challenges.firstOrNull();
            } else {
                for (String challenge : challenges) {
                    // A naive split on commas, so a quoted value containing a comma breaks into
                    // pieces; the realm key must be lowercase "realm".
                    for (String chunk : challenge.substring(this.scheme.length() + 1).split(",")) { // realm="", something_else="sknvaejnka,kjvnei"
                        String[] kv = chunk.split("=", 2);
                        if (kv.length == 2 && kv[0].trim().equals("realm") && unquote(kv[1].trim()).equals(this.realm)) {
                            return challenge;
                        }
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    private static String unquote(@NotNull String realm) {
        // Strips one pair of surrounding quotes: '"api"' becomes 'api'. A lone '"' has length 1
        // and is returned unchanged.
        if (realm.length() > 1 && realm.startsWith("\"") && realm.endsWith("\"")) {
            return realm.substring(1, realm.length() - 1);
        } else {
            return realm;
        }
    }

    @Nullable
    private PasswordAuthentication requestPassword(@NotNull String host, int port, @NotNull URI uri) throws MalformedURLException {
        if (this.passwordAuthenticator == null) {
            return null;
        } else {
            // No InetAddress is supplied. The protocol is "HTTP", the realm is the prompt, the
            // scheme is the scheme, and the requestor type follows the proxy flag.
            return this.passwordAuthenticator.requestPasswordAuthenticationInstance(
                    host,
                    null,
                    port,
                    "HTTP",
                    this.realm,
                    this.scheme,
                    uri.toURL(),
                    this.proxy ? java.net.Authenticator.RequestorType.PROXY : java.net.Authenticator.RequestorType.SERVER
            );
        }
    }

    @NotNull
    private String authHeaderName() {
        return this.proxy ? "Proxy-Authorization" : "Authorization";
    }

    @NotNull
    private String challengeHeaderName() {
        return this.proxy ? "Proxy-Authenticate" : "WWW-Authenticate";
    }
}
