/*
 * Tests Basic, Digest and proxy Basic authentication against local servers that check the
 * credentials themselves. serve records each request's Authorization header and answers 401 with a
 * challenge until the credentials are right. The tests then count the recorded headers to see how
 * many requests were sent and whether credentials went out at all.
 */
package com.calnolio.http.client;

import com.calnolio.base.crypto.Password;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client._internal.RequestBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class AuthenticationTest {

  /**
   * Matches name=value pairs whose value is either quoted (group 2) or bare up to a comma or
   * whitespace (group 3). For example, nc=00000001, qop="auth" gives nc → 00000001 and qop → auth.
   */
  private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

  /**
   * Server threads append to this list while the test thread reads it.
   */
  private final List<String> authorizations = new CopyOnWriteArrayList<>();

  private static Response send(URI uri, ServerAuthenticator authenticator) throws ClientException {
    // The cast is needed because authenticate is declared on RequestBuilder.
    return ((RequestBuilder) Request.GET(uri)).authenticate(authenticator).sendAndWait();
  }

  private static Password password(String text) {
    return Password.of(text.toCharArray());
  }

  /** Answers 200 to user:secret, in Basic on /basic and in Digest (RFC 7616, MD5, qop=auth) on /digest. */
  private void serve(HttpExchange x) throws IOException {
    String authorization = x.getRequestHeaders().getFirst("Authorization");
    // String.valueOf records a missing header as the string "null", which the realm test looks
    // for.
    authorizations.add(String.valueOf(authorization));
    if (x.getRequestURI().getPath().equals("/basic")) {
      boolean ok = Servers.isBasic(authorization, "user:secret");
      Servers.reply(x, ok ? 200 : 401, ok ? "in" : "", "WWW-Authenticate", "Basic realm=\"test\"");
      return;
    }
    Map<String, String> p = new HashMap<>();
    // The scheme is compared without regard to case; 7 is the length of "Digest ".
    if (authorization != null && authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
      Matcher m = PARAMETER.matcher(authorization.substring(7));
      while (m.find()) {
        p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
      }
    }
    // HA1 is MD5 of username:realm:password.
    String ha1 = md5("user:test:secret");
    // HA2 covers the method and the full request URI including its query, for example
    // GET:/digest?a=1.
    String ha2 = md5(x.getRequestMethod() + ":" + x.getRequestURI());
    boolean ok = "user".equals(p.get("username")) && x.getRequestURI().toString().equals(p.get("uri"))
        && "xyz".equals(p.get("opaque")) && "auth".equals(p.get("qop"))
        && md5(ha1 + ":n1:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
    Servers.reply(x, ok ? 200 : 401, ok ? "in" : "",
        "WWW-Authenticate", "Digest qop=\"auth\", realm=\"test\", nonce=\"n1\", opaque=\"xyz\"");
  }

  private static String md5(String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void basicAndDigestAnswerTheChallenge() throws Exception {
    HttpServer server = Servers.start(this::serve);
    try {
      Response basic = send(Servers.uri(server, "/basic"), ServerAuthenticator.Basic("test", "user", password("secret")));
      assertEquals("in", basic.bodyAsString(UTF_8));
      Response digest = send(Servers.uri(server, "/digest?a=1"),
          ServerAuthenticator.Digest("test", "user", password("secret")));
      assertEquals("in", digest.bodyAsString(UTF_8));
      // Four requests: for each scheme, one without credentials that is challenged and one with
      // them.
      assertEquals(4, authorizations.size());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void wrongCredentialsOrRealmEndInUnauthorized() throws Exception {
    HttpServer server = Servers.start(this::serve);
    try {
      URI uri = Servers.uri(server, "/basic");
      assertEquals(HttpStatus.UNAUTHORIZED, send(uri, ServerAuthenticator.Basic("test", "user", password("wrong"))).status());
      // One request without credentials and one with the wrong ones; the second 401 ends the
      // exchange with no further attempt.
      assertEquals(2, authorizations.size());
      authorizations.clear();
      assertEquals(HttpStatus.UNAUTHORIZED, send(uri, ServerAuthenticator.Basic("other", "user", password("secret"))).status());
      // The challenge's realm is test, so an authenticator for realm other never sends
      // credentials.
      assertTrue(authorizations.stream().allMatch("null"::equals), authorizations::toString);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void proxyCredentialsAreSentAndReused() throws Exception {
    AtomicInteger seen = new AtomicInteger();
    AtomicInteger challenged = new AtomicInteger();
    HttpServer target = Servers.start(x -> Servers.reply(x, 200, "target"));
    HttpServer proxy = Servers.proxy("puser:psecret", seen, challenged);
    try {
      for (int i = 0; i < 2; i++) {
        Response response = Request.GET(Servers.uri(target, "/" + i)).proxy(ProxySettings.manual(
            "127.0.0.1", proxy.getAddress().getPort(), "puser", password("psecret"), false)).sendAndWait();
        assertEquals("target", response.bodyAsString(UTF_8));
      }
      // Only the first request is challenged. The second sends the proxy credentials without
      // waiting for a 407, which makes 3 requests reach the proxy.
      assertEquals(1, challenged.get());
      assertEquals(3, seen.get());
    } finally {
      proxy.stop(0);
      target.stop(0);
    }
  }
}
