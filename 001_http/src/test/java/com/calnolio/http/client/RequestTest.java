/*
 * Tests Request and Response against local servers: methods, parameters, headers and bodies,
 * redirects, retries, rejection by the execution pool, stalled bodies and failure reasons. Each
 * test starts its own server through Servers and stops it in a finally block.
 */
package com.calnolio.http.client;

import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.time.Duration;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.client._internal.RequestExecution;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class RequestTest {

  @Test
  void sendsRequestsAndReadsResponses() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    HttpServer server = Servers.start(x -> {
      String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
      // Only PUT has a content length set; POST is sent chunked.
      String length = x.getRequestMethod().equals("PUT") ? x.getRequestHeaders().getFirst("Content-Length") : "";
      // Each entry is method, raw query, X-A values, Content-Length (for PUT only) and body. An
      // empty field leaves two spaces in a row, as in the expected list.
      seen.add(x.getRequestMethod() + " " + x.getRequestURI().getRawQuery() + " " + x.getRequestHeaders().get("X-A")
          + " " + length + " " + body);
      Servers.reply(x, 200, x.getRequestMethod() + body, "X-B", "b");
    });
    try {
      URI uri = Servers.uri(server, "/p");
      byte[] data = "hello".getBytes(UTF_8);
      Request[] requests = {
          Request.GET(uri).parameter("q", "a b", "c").header("X-A", "1").header("X-A", "2"),
          Request.POST(uri, () -> RamTunnels.wrap(data)),
          Request.PUT(uri, () -> RamTunnels.wrap(data)).contentLength(data.length),
          Request.DELETE(uri)};
      String[] bodies = {"GET", "POSThello", "PUThello", "DELETE"};
      for (int i = 0; i < requests.length; i++) {
        try (Response response = requests[i].sendAndWait()) {
          assertEquals(HttpStatus.OK, response.status());
          assertEquals("b", response.httpHeader().firstValue("X-B").orElseThrow());
          assertEquals(bodies[i], response.bodyAsString(UTF_8));
        }
      }
      assertEquals(List.of("GET q=a+b&q=c [1, 2]  ", "POST null null  hello", "PUT null null 5 hello",
          "DELETE null null  "), seen);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void followsRedirectsUnlessNever() throws Exception {
    HttpServer server = Servers.start(x -> {
      if (x.getRequestURI().getPath().equals("/r")) {
        Servers.reply(x, 302, "", "Location", "/p?b=2");
      } else if (x.getRequestURI().getPath().equals("/loop")) {
        Servers.reply(x, 302, "", "Location", "/loop");
      } else {
        Servers.reply(x, 200, "target");
      }
    });
    try {
      // The target is the Location as given: neither the old query nor the parameters are added to it.
      Response followed = Request.GET(Servers.uri(server, "/r?a=1")).parameter("c", "3").sendAndWait();
      assertEquals("target", followed.bodyAsString(UTF_8));
      assertEquals("/p?b=2", followed.uri().getRawPath() + "?" + followed.uri().getRawQuery());
      Response kept = Request.GET(Servers.uri(server, "/r")).redirectBehavior(Request.RedirectBehavior.NEVER).sendAndWait();
      assertEquals(HttpStatus.MOVED_TEMPORARILY, kept.status());
      assertEquals("/p?b=2", kept.httpHeader().firstValue("Location").orElseThrow());
      // A location that redirects to itself is followed only so often.
      var looped = assertThrows(ExecutionException.class, () -> Request.GET(Servers.uri(server, "/loop")).send().get(20, TimeUnit.SECONDS));
      assertEquals(ClientException.Reason.REQUEST_FAILED, ((ClientException) looped.getCause()).getReason());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void retriesWhenTheCallbackSaysSo() throws Exception {
    AtomicInteger count = new AtomicInteger();
    // Only the first request gets 503; every later one gets 200.
    HttpServer server = Servers.start(x -> Servers.reply(x, count.incrementAndGet() == 1 ? 503 : 200, "ok"));
    try {
      List<String> asked = new CopyOnWriteArrayList<>();
      Response response = Request.GET(Servers.uri(server, "/")).retryCallback((status, e, attempt) -> {
        asked.add(status + "/" + e + "/" + attempt);
        return true;
      }).sendAndWait();
      assertEquals(HttpStatus.OK, response.status());
      // The callback was asked once: status 503, no exception, attempt 1.
      assertEquals(List.of("503/null/1"), asked);
      assertEquals(2, count.get());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void executionFailsWhenThePoolRejectsItsCompletion() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    try {
      try {
        // Submits blocked tasks until the pool rejects one, which leaves no thread or queue place
        // free.
        while (true) {
          RequestExecution.THREAD_POOL.execute(() -> {
            try {
              release.await();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          });
        }
      } catch (RejectedExecutionException full) {
        // Every thread and queue place is taken.
      }
      // The future is already complete, yet passing on its result needs the full pool. The pool's
      // rejection therefore becomes the cause of the ExecutionException.
      var execution = RequestExecution.of(CompletableFuture.completedFuture("done"));
      var e = assertThrows(ExecutionException.class, () -> execution.get(5, TimeUnit.SECONDS));
      assertInstanceOf(RejectedExecutionException.class, e.getCause());
    } finally {
      // Releasing the blocked tasks lets the shared pool drain before other tests use it.
      release.countDown();
    }
  }

  @Test
  void stalledBodyFailsAfterTimeout() throws Exception {
    CompletableFuture<Void> release = new CompletableFuture<>();
    HttpServer server = Servers.start(x -> {
      // Length 0 makes the response chunked. The handler sends one byte and then stalls for up to
      // 10 seconds.
      x.sendResponseHeaders(200, 0);
      x.getResponseBody().write('a');
      x.getResponseBody().flush();
      release.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
      x.close();
    });
    try {
      Response response = Request.GET(Servers.uri(server, "/")).timeout(Duration.of(1L)).sendAndWait();
      long start = System.nanoTime();
      assertThrows(IOException.class, () -> response.bodyAsString(UTF_8));
      // The body read must fail well within five seconds, far short of the server's 10-second
      // stall.
      assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    } finally {
      // Completing the future lets the stalled handler finish and close its exchange.
      release.complete(null);
      server.stop(0);
    }
  }

  @Test
  void failuresHaveTheirReason() throws Exception {
    int port;
    // The socket is bound only to obtain a free port and then closed, so nothing is expected to
    // listen there and connecting fails.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    URI uri = URI.create("http://127.0.0.1:" + port + "/");
    List<String> asked = new CopyOnWriteArrayList<>();
    assertEquals(ClientException.Reason.CONNECT_FAILED, assertThrows(ClientException.class, () -> Request.GET(uri)
        .retryCallback((status, e, attempt) -> asked.add(status + "/" + e.getReason() + "/" + attempt) && attempt < 2)
        .sendAndWait()).getReason());
    assertEquals(List.of("null/CONNECT_FAILED/1", "null/CONNECT_FAILED/2"), asked);
    // A zero connect timeout is rejected as INVALID_TIMEOUT.
    assertEquals(ClientException.Reason.INVALID_TIMEOUT, assertThrows(ClientException.class,
        () -> Request.GET(uri).connectTimeout(Duration.of(0L)).sendAndWait()).getReason());
  }

  @Test
  void methodOfName() {
    // Names are trimmed and compared without regard to case; an unknown name maps to UNKNOWN.
    assertEquals(HttpMethod.GET, HttpMethod.of(" get "));
    assertEquals(HttpMethod.DELETE, HttpMethod.of("Delete"));
    assertEquals(HttpMethod.UNKNOWN, HttpMethod.of("FETCH"));
  }
}
