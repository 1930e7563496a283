package com.calnolio.http.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Test servers on 127.0.0.1. */
final class Servers {

  static HttpServer start(HttpHandler handler) {
    try {
      // Port 0 lets the system pick a free port; uri reads it back from the server's address.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", handler);
      server.start();
      return server;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static URI uri(HttpServer server, String path) {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  /** Sends the status, the headers given as name, value, ... and the body. */
  static void reply(HttpExchange x, int status, String body, String... headers) throws IOException {
    // The headers are read as pairs; an odd count makes headers[i + 1] run past the end of the
    // array.
    for (int i = 0; i < headers.length; i += 2) {
      x.getResponseHeaders().add(headers[i], headers[i + 1]);
    }
    byte[] bytes = body.getBytes(UTF_8);
    // An empty body is sent as -1, meaning no body at all. For example, "" for a 302 sends no
    // body, while "target" sends Content-Length 6.
    x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  /** Whether the header carries Basic credentials "user:password" (the scheme in any case). */
  static boolean isBasic(String header, String userPassword) {
    // 6 is the length of "Basic "; the rest must equal the Base64 of userPassword exactly.
    return header != null && header.regionMatches(true, 0, "Basic ", 0, 6)
        && header.substring(6).equals(Base64.getEncoder().encodeToString(userPassword.getBytes(UTF_8)));
  }

  /**
   * A forward proxy that fetches the absolute-form target itself. With credentials, it answers 407
   * (counted in challenged) until Proxy-Authorization carries them.
   */
  static HttpServer proxy(String userPassword, AtomicInteger seen, AtomicInteger challenged) {
    // One client serves every request that reaches this proxy.
    HttpClient client = HttpClient.newHttpClient();
    return start(x -> {
      seen.incrementAndGet();
      // With null credentials every request is forwarded unchecked, and challenged is never
      // touched.
      if (userPassword != null && !isBasic(x.getRequestHeaders().getFirst("Proxy-Authorization"), userPassword)) {
        challenged.incrementAndGet();
        reply(x, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
        return;
      }
      // A request sent to a proxy carries its absolute target as the request URI. The proxy
      // forwards only a plain GET to it, without the client's headers or body, and relays the
      // status and body text.
      HttpResponse<String> r = client.sendAsync(HttpRequest.newBuilder(x.getRequestURI()).build(),
          HttpResponse.BodyHandlers.ofString()).join();
      reply(x, r.statusCode(), r.body());
    });
  }
}
