/*
 * Builds Basic credentials by joining the user name, a colon and the password as chars, encoding
 * them to UTF-8 and then base64, and zero-filling every plain-text array once the encoded text
 * exists. No state is kept between calls, so one instance can format credentials any number of
 * times.
 */
package com.calnolio.http.client._internal._authentication;

import com.calnolio.http.HttpMethod;
import com.calnolio.http.RHttpHeader;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic authentication (RFC 7617): the user name and password, base64 encoded.
 */
public final class BasicAuthenticator extends BaseAuthenticator {

    public BasicAuthenticator(@Nullable String realm, @Nullable java.net.Authenticator passwordAuthenticator, boolean proxy) {
        // The scheme name "basic" goes to the base class; the proxy path in Authenticator passes a
        // null realm.
        super("basic", realm, passwordAuthenticator, proxy);
    }

    @Override
    public boolean startAuthentication(@NotNull RHttpHeader wwwAuthHeader) {
        // Any Basic challenge is enough, since Basic carries no parameters that need checking or
        // storing.
        return findChallenge(wwwAuthHeader) != null;
    }

    @Override
    @NotNull
    String formatCredentials(@NotNull HttpMethod method, @NotNull URI uri, @NotNull PasswordAuthentication passwordAuthentication) {
        // The pair is built as chars so that no String holds the password; e.g. user "a" and
        // password "b" give "a:b", the UTF-8 bytes 61 3A 62, and base64 "YTpi".
        char[] userPass = (passwordAuthentication.getUserName() + ":").toCharArray();
        char[] password = passwordAuthentication.getPassword();
        char[] credentials = Arrays.copyOf(userPass, userPass.length + password.length);
        System.arraycopy(password, 0, credentials, userPass.length, password.length);
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(credentials));
        byte[] encoded = new byte[bytes.remaining()];
        bytes.get(encoded);
        try {
            return Base64.getEncoder().encodeToString(encoded);
        } finally {
            // The plain text copies are cleared once encoded.
            Arrays.fill(credentials, '\0');
            Arrays.fill(encoded, (byte) 0);
            // The whole backing array is filled, which also covers any capacity beyond the bytes
            // copied out.
            Arrays.fill(bytes.array(), (byte) 0);
        }
    }
}
