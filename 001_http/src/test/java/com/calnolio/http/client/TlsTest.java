/*
 * Builds PKCS12 key stores with keytool in a temporary directory, points TestConfigService at a
 * user key store, a password callback and a trust callback, then starts one plain HTTP server and
 * three HTTPS servers on loopback. Each test sends a Request and checks how the client handles an
 * untrusted certificate, a certificate found in the user key store, a server that requires a
 * client certificate, and an HTTPS-to-HTTP redirect. The static fields are shared by all tests,
 * and the callbacks write their calls into them. The one case that needs an empty per-JVM cache
 * runs main in a child JVM.
 */
package com.calnolio.http.client;

import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.base.crypto.Password;
import com.calnolio.file.FileSystemPath;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.TestConfigService;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Trust and the key store password are cached per JVM, so all TLS cases share this class's setup. */
@Timeout(30)
class TlsTest {

  /**
   * Matches the storepass that keytool gives every store here, so store and https can open any of
   * them.
   */
  static final char[] PW = "secret".toCharArray();
  @TempDir static Path dir;
  static final List<HttpServer> servers = new ArrayList<>();
  /**
   * Maps each URI to the certificate the trust callback was shown for it; synchronized because the
   * callback runs on client threads.
   */
  static final Map<URI, X509Certificate> offered = Collections.synchronizedMap(new HashMap<>());
  /**
   * The attempt index given to each password callback call, in call order; in the child JVM the
   * trust callback adds one entry per call instead.
   */
  static final List<Integer> attempts = new CopyOnWriteArrayList<>();
  /**
   * Volatile because a test flips it while client threads read it; it starts false, so the
   * callback rejects a until a test sets it, and it then stays true for the later tests.
   */
  static volatile boolean trust;
  static URI a, b, c, http;

  @BeforeAll
  static void setUp() throws Exception {
    keytool("-genkeypair", "-keystore", "a.p12", "-alias", "a", "-dname", "CN=a", "-ext", "san=ip:127.0.0.1");
    keytool("-genkeypair", "-keystore", "b.p12", "-alias", "b", "-dname", "CN=b", "-ext", "san=ip:127.0.0.1");
    keytool("-genkeypair", "-keystore", "user.p12", "-alias", "client", "-dname", "CN=client");
    // Exporting b's certificate and importing it as a trusted entry puts it in the client's user
    // key store without a private key.
    keytool("-exportcert", "-keystore", "b.p12", "-alias", "b", "-file", "b.cer");
    keytool("-importcert", "-noprompt", "-keystore", "user.p12", "-alias", "b", "-file", "b.cer");
    TestConfigService.userKeyStore = Optional.of(FileSystemPath.of(dir.resolve("user.p12")));
    // Indices count from 0, so the first call gets the wrong password and the client has to ask
    // again to open user.p12.
    TestConfigService.passwordCallback = (file, n) -> {
      attempts.add(n);
      return Optional.of(Password.of((n == 0 ? "wrong" : "secret").toCharArray()));
    };
    TestConfigService.trustCallback = (certificate, uri) -> {
      offered.put(uri, certificate);
      return trust;
    };
    // Port 0 lets the system pick a free port; start builds the URI from the bound port. This
    // server is the redirect target.
    http = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    a = start(https("a.p12", false), "https");
    // C serves B's certificate (trusted through the user key store) and trusts the client's key entry.
    c = start(https("b.p12", true), "https");
    // Built here instead of through start alone, so that /redirect is registered next to the root
    // context that start adds.
    HttpsServer server = https("b.p12", false);
    server.createContext("/redirect", ex -> {
      ex.getResponseHeaders().add("Location", http.toString());
      // A length of -1 sends the 302 with no body.
      ex.sendResponseHeaders(302, -1);
      ex.close();
    });
    b = start(server, "https");
  }

  @AfterAll
  static void tearDown() {
    servers.forEach(server -> server.stop(0));
  }

  @Test
  void untrustedCertificateIsOfferedAndRetriedOnceTrusted() throws Exception {
    // trust is still false, so the callback rejects a's certificate and the request fails.
    ClientException e = assertThrows(ClientException.class, () -> Request.GET(a).sendAndWait());
    assertEquals(ClientException.Reason.CERTIFICATE_ERROR, e.getReason());
    trust = true;
    // A new request succeeds after the flag flips, which shows the client asks the callback again
    // rather than keeping its earlier refusal.
    assertEquals(HttpStatus.OK, Request.GET(a).sendAndWait().status());
    assertEquals(store("a.p12").getCertificate("a"), offered.get(a));
  }

  @Test
  void userKeyStoreCertificateIsTrusted() throws Exception {
    assertEquals(HttpStatus.OK, Request.GET(b).sendAndWait().status());
    // b's certificate is trusted through the user key store, so the callback is never asked about
    // b.
    assertFalse(offered.containsKey(b));
  }

  @Test
  void clientCertificateFromUserKeyStoreAfterWrongPassword() throws Exception {
    assertEquals(HttpStatus.OK, Request.GET(c).sendAndWait().status());
    // The password is cached per JVM, so the list holds exactly one wrong attempt and one good
    // one, whichever test opened user.p12 first.
    assertEquals(List.of(0, 1), attempts);
  }

  @Test
  void httpsToHttpRedirectOnlyFollowedWhenAlways() throws Exception {
    URI redirect = b.resolve("/redirect");
    // NO_DOWNGRADE hands back the 302 itself instead of following it to the plain HTTP server.
    assertEquals(HttpStatus.MOVED_TEMPORARILY,
        Request.GET(redirect).redirectBehavior(Request.RedirectBehavior.NO_DOWNGRADE).sendAndWait().status());
    assertEquals(HttpStatus.OK,
        Request.GET(redirect).redirectBehavior(Request.RedirectBehavior.ALWAYS).sendAndWait().status());
  }

  /** The user key store is read once per JVM, so this case runs in a new one: see {@link #main}. */
  @Test
  void userKeyStoreReadWithoutPasswordLeavesTrustToPlatformAndCallback() throws Exception {
    // Starts the same java binary with the same classpath and passes the temporary directory, so
    // the child reuses the stores made here; an assertion that fails in main exits with a nonzero
    // code.
    Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), TlsTest.class.getName(), dir.toString()).inheritIO().start();
    assertEquals(0, child.waitFor());
  }

  /** A password-protected user key store, no password given, a self-signed server that the user trusts. */
  public static void main(String[] args) throws Exception {
    // This runs in a new JVM where setUp never ran, so every static field still has its initial
    // value.
    dir = Path.of(args[0]);
    TestConfigService.userKeyStore = Optional.of(FileSystemPath.of(dir.resolve("user.p12")));
    // add returns true, so the callback trusts every certificate it is shown and counts the calls.
    TestConfigService.trustCallback = (certificate, uri) -> attempts.add(1);
    try {
      assertEquals(HttpStatus.OK, Request.GET(start(https("a.p12", false), "https")).sendAndWait().status());
      assertEquals(1, attempts.size());
    } finally {
      // Stops the started server whether or not the assertions pass.
      tearDown();
    }
  }

  static void keytool(String... args) throws Exception {
    // Each call gets the running JDK's keytool, a PKCS12 store, the shared password and EC keys,
    // followed by the caller's own options.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "EC"));
    command.addAll(List.of(args));
    // The working directory is the temporary directory, so the relative file names are created
    // there.
    assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
  }

  static KeyStore store(String name) throws Exception {
    return KeyStore.getInstance(dir.resolve(name).toFile(), PW);
  }

  static HttpsServer https(String keys, boolean needClientAuth) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(store(keys), PW);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // Every server takes its trust material from user.p12, which holds the client's key entry that
    // c checks.
    tmf.init(store("user.p12"));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context) {
      @Override
      public void configure(HttpsParameters params) {
        // The parameters are rebuilt for each connection, and client authentication is required
        // only for servers created with needClientAuth.
        SSLParameters parameters = context.getDefaultSSLParameters();
        parameters.setNeedClientAuth(needClientAuth);
        params.setSSLParameters(parameters);
      }
    });
    return server;
  }

  static URI start(HttpServer server, String scheme) {
    // The root context answers any path that has no more specific context with 200 and no body.
    server.createContext("/", ex -> {
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.start();
    servers.add(server);
    return URI.create(scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
