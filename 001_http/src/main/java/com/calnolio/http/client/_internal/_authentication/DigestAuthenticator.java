/*
 * Answers an MD5 Digest challenge. startAuthentication parses and stores the challenge's
 * parameters, and formatCredentials turns them, with the user name and password, into the response
 * hash. The stored challenge and the nonce count are shared by both methods, which is why both are
 * synchronized. formatCredentials needs a successful startAuthentication first. When the challenge
 * offers qop=auth, each call adds a fresh client nonce and the next count; otherwise the response
 * omits both.
 */
package com.calnolio.http.client._internal._authentication;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.RHttpHeader;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Digest authentication (RFC 7616) with MD5: only a hash of the password goes to the server.
 */
public final class DigestAuthenticator extends BaseAuthenticator {

    /**
     * One generator, shared by all instances, makes the client nonces.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * The parameters of the last challenge; null until one was found.
     */
    @Nullable
    private Map<String, String> challenge;
    /**
     * The number of responses sent under the current nonce, written as eight hex digits.
     */
    private int nonceCount;

    public DigestAuthenticator(@Nullable String realm, @Nullable java.net.Authenticator passwordAuthenticator, boolean proxy) {
        super("digest", realm, passwordAuthenticator, proxy);
    }

    @Override
    public synchronized boolean startAuthentication(@NotNull RHttpHeader wwwAuthHeader) {
        String found = findChallenge(wwwAuthHeader);
        if (found == null) {
            return false;
        }
        // The text after the length of "digest " is parsed as the challenge's parameters.
        Map<String, String> parameters = parseParameters(found.substring("digest ".length()));
        String algorithm = parameters.getOrDefault("algorithm", "MD5");
        // A challenge without a nonce, or one naming another algorithm such as SHA-256, is
        // refused, so the proxy path can fall back to Basic.
        if (!parameters.containsKey("nonce") || !algorithm.equalsIgnoreCase("MD5")) {
            return false;
        }
        // The nonce count starts again with every new nonce.
        if (challenge == null || !parameters.get("nonce").equals(challenge.get("nonce"))) {
            // A challenge that repeats the stored nonce keeps the count, so nc goes on rising
            // across such challenges.
            nonceCount = 0;
        }
        challenge = parameters;
        return true;
    }

    @Override
    @NotNull
    synchronized String formatCredentials(@NotNull HttpMethod method, @NotNull URI uri, @NotNull PasswordAuthentication passwordAuthentication) {
        assert challenge != null;
        // A missing realm becomes the empty string, both in HA1 and in the header.
        String realm = challenge.getOrDefault("realm", "");
        String nonce = challenge.get("nonce");
        String digestUri = digestUri(method, uri);

        // HA1 is MD5 of "user:realm:password", and HA2 is MD5 of "METHOD:target".
        String ha1 = md5(passwordAuthentication.getUserName() + ":" + realm + ":" + new String(passwordAuthentication.getPassword()));
        String ha2 = md5(method.name() + ":" + digestUri);

        StringBuilder credentials = new StringBuilder()
                .append("username=\"").append(passwordAuthentication.getUserName()).append('"')
                .append(", realm=\"").append(realm).append('"')
                .append(", nonce=\"").append(nonce).append('"')
                .append(", uri=\"").append(digestUri).append('"')
                .append(", algorithm=MD5");
        if (offersQopAuth()) {
            // The first call under a nonce gives nc=00000001, and the hash input becomes
            // HA1:nonce:00000001:cnonce:auth:HA2.
            String nc = String.format("%08x", ++nonceCount);
            // Sixteen random bytes give a 32-character hex client nonce.
            byte[] cnonceBytes = new byte[16];
            random.nextBytes(cnonceBytes);
            String cnonce = HexFormat.of().formatHex(cnonceBytes);
            credentials.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"')
                    .append(", qop=auth, nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce).append('"');
        } else {
            // Without qop the response is MD5 of HA1:nonce:HA2.
            credentials.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // The server's opaque value is sent back unchanged.
        String opaque = challenge.get("opaque");
        if (opaque != null) {
            credentials.append(", opaque=\"").append(opaque).append('"');
        }
        return credentials.toString();
    }

    private boolean offersQopAuth() {
        assert challenge != null;
        String qop = challenge.get("qop");
        if (qop != null) {
            // For example, qop="auth-int, auth" splits into "auth-int" and " auth", and the
            // trimmed second part matches; "auth-int" alone gives false.
            for (String option : qop.split(",")) {
                if (option.trim().equalsIgnoreCase("auth")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The request target: the authority for a CONNECT, else the path and query.
     */
    @NotNull
    private static String digestUri(@NotNull HttpMethod method, @NotNull URI uri) {
        if (method == HttpMethod.CONNECT) {
            // A CONNECT names host and port, e.g. "example.com:443".
            return uri.getRawAuthority();
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    /**
     * Parses {@code key=value} pairs separated by commas, where a value may be a quoted string that
     * holds commas and escaped characters.
     */
    @NotNull
    private static Map<String, String> parseParameters(@NotNull String text) {
        // For example, realm="a, b", nonce=xyz yields realm "a, b", with the comma inside the
        // quotes kept, and nonce "xyz". Keys are lower-cased, and a repeated key keeps its last
        // value.
        Map<String, String> parameters = new HashMap<>();
        int i = 0;
        int length = text.length();
        while (i < length) {
            while (i < length && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) {
                i++;
            }
            // When no '=' is left, the rest of the text is ignored.
            int equals = text.indexOf('=', i);
            if (equals < 0) {
                break;
            }
            String key = text.substring(i, equals).trim().toLowerCase(Locale.ROOT);
            i = equals + 1;
            StringBuilder value = new StringBuilder();
            if (i < length && text.charAt(i) == '"') {
                i++;
                while (i < length && text.charAt(i) != '"') {
                    // A backslash makes the next character literal, so \" puts a quote into the
                    // value.
                    if (text.charAt(i) == '\\' && i + 1 < length) {
                        i++;
                    }
                    value.append(text.charAt(i++));
                }
                // This steps past the closing quote; the comma after it is skipped at the top of
                // the loop. An unclosed quote reads to the end.
                i++;
            } else {
                while (i < length && text.charAt(i) != ',') {
                    value.append(text.charAt(i++));
                }
            }
            parameters.put(key, value.toString().trim());
        }
        return parameters;
    }

    @NotNull
    private static String md5(@NotNull String text) {
        try {
            // The 16-byte digest becomes 32 lower-case hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every JDK provides MD5.
            throw new ShouldNeverHappenException(e);
        }
    }
}
