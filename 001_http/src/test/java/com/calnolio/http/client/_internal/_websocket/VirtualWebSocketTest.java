/*
 * Tests VirtualWebSocketBuilder against long-polling servers: falling back from a refused upgrade,
 * keeping poll results in order, pausing after failed polls, stopping on an unexpected status, and
 * rejecting bad hosts while collecting each failed transport. pollServer and openLongPolling form
 * a small harness. pollServer answers PUT and DELETE itself and passes each numbered GET poll to a
 * Polls callback. openLongPolling connects with long polling forced and queues each text and
 * disconnect code the client receives.
 */
package com.calnolio.http.client._internal._websocket;

import static com.calnolio.http.TestSocketServers.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.http.TestSocketServers;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.duplex.DuplexConnection.ConnectionType;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WWebSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class VirtualWebSocketTest {

  @Test
  void fallsBackToLongPollingWhenTheUpgradeIsRefused() throws Exception {
    // Holds what the server's handler saw; events holds what the client's handler saw.
    BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    try (var server = new TestSocketServers.LongPolling(id -> new RWebSocket() {
      public void onConnect(WWebSocket w) { serverEvents.add(w); }
      public void onText(WWebSocket w, String text) {
        serverEvents.add(text);
        try {
          w.writeText("echo " + text);
          w.writeBinary(ByteBuffer.wrap(new byte[] {4, 5}));
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
      public void onBinary(WWebSocket w, ByteBuffer binary) { serverEvents.add(binary.remaining()); }
    })) {
      // The connection type is left at its default, so the builder has to try the upgrade before
      // the assertion below finds long polling.
      VirtualizableWebSocket ws = new VirtualWebSocketBuilder("127.0.0.1", server.port(), "poll", false)
          .forceHeader("DuplexConnectionID", "id-1")
          .open(() -> new RWebSocket() {
            public void onText(WWebSocket w, String text) { events.add(text); }
            public void onBinary(WWebSocket w, ByteBuffer binary) {
              byte[] bytes = new byte[binary.remaining()];
              binary.get(bytes);
              events.add(bytes);
            }
            public void onDisconnect(int code, String reason) { events.add(code); }
          });
      assertEquals(ConnectionType.LONG_POLLING, ws.connectionType());
      // The server's first event is the writer from onConnect, kept so the server can end the
      // session later.
      var serverSide = (WWebSocket) next(serverEvents);
      ws.writeBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}));
      // The server handler records only the remaining byte count, so 3 shows the binary message
      // arrived whole.
      assertEquals(3, next(serverEvents));
      ws.writeText("hi");
      assertEquals("hi", next(serverEvents));
      // Both server writes reach the client in the order they were made.
      assertEquals("echo hi", next(events));
      assertArrayEquals(new byte[] {4, 5}, (byte[]) next(events));
      // The next poll finds the session gone.
      serverSide.close(1000, "bye");
      assertEquals(1000, next(events));
    }
  }

  /** Answers the n-th poll, counting from 1. */
  interface Polls {
    /**
     * n starts at 1 because pollServer increments the counter before the call.
     */
    void answer(int n, HttpExchange x) throws Exception;
  }

  /** A long-polling server that opens every session and ends it on DELETE; polls go to {@code polls}. */
  static HttpServer pollServer(AtomicInteger count, Polls polls) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets a poll that is held by sleeping run alongside the next poll and the PUT
    // and DELETE requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", x -> {
      try (x) {
        // PUT opens the session by echoing back the DuplexConnectionID header; any method other
        // than GET, such as DELETE, just gets 200.
        if (x.getRequestMethod().equals("PUT")) {
          x.getResponseHeaders().add("DuplexConnectionID", x.getRequestHeaders().getFirst("DuplexConnectionID"));
        } else if (x.getRequestMethod().equals("GET")) {
          polls.answer(count.incrementAndGet(), x);
          // Returning skips the 200, so the Polls callback picks the status; the exchange closes
          // in either case, with no answer if the callback sent nothing.
          return;
        }
        x.sendResponseHeaders(200, -1);
      } catch (Exception e) {
        // The exchange ends without an answer.
      }
    });
    server.start();
    return server;
  }

  static VirtualizableWebSocket openLongPolling(HttpServer server, BlockingQueue<Object> events) throws ClientException {
    // Long polling is forced, so no upgrade is attempted.
    return new VirtualWebSocketBuilder("127.0.0.1", server.getAddress().getPort(), "poll", false)
        .connectionType(ConnectionType.LONG_POLLING)
        .forceHeader("DuplexConnectionID", "id-3")
        .open(() -> new RWebSocket() {
          public void onText(WWebSocket w, String text) { events.add(text); }
          public void onDisconnect(int code, String reason) { events.add(code); }
        });
  }

  @Test
  void pollsDeliverInOrderWaitAfterFailuresAndEndOnAnUnexpectedStatus() throws Exception {
    BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    AtomicInteger polls = new AtomicInteger();
    // The first poll's body comes slowly; the second poll would answer at once.
    HttpServer server = pollServer(polls, (n, x) -> {
      // After the first two polls, each poll waits 200 ms and answers 204 with no body, which
      // keeps the client polling without messages.
      if (n > 2) {
        Thread.sleep(200);
        x.sendResponseHeaders(204, -1);
        return;
      }
      // Encodes a Scotty V9 binary map from TEXT to one entry holding n in decimal as UTF-8 bytes,
      // so poll 1 carries "1" and poll 2 carries "2".
      byte[] body = Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY,
          Map.of("TEXT", IList.of(IByteList.of(String.valueOf(n).getBytes(StandardCharsets.UTF_8))))
              .entrySet().stream().collect(IMap.collector(Map.Entry::getKey, Map.Entry::getValue)));
      // The status and length are flushed first, and only then does poll 1 sleep, so its body
      // completes after poll 2's.
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().flush();
      if (n == 1) Thread.sleep(500);
      x.getResponseBody().write(body);
    });
    try {
      var ws = openLongPolling(server, events);
      assertEquals("1", next(events));
      assertEquals("2", next(events));
      ws.close(1000, "bye");
      assertEquals(1000, next(events));
    } finally {
      server.stop(0);
    }

    // Failed polls are retried after a pause, not at once.
    polls.set(0);
    // The callback sends nothing, so every poll ends with no answer and counts as failed.
    server = pollServer(polls, (n, x) -> { });
    try {
      var ws = openLongPolling(server, events);
      Thread.sleep(1500);
      // In 1.5 s the client makes at most 6 polls, which it could only do by waiting between
      // failures.
      assertTrue(polls.get() <= 6, polls + " polls");
      ws.close(1000, "bye");
      assertEquals(1000, next(events));
    } finally {
      server.stop(0);
    }

    // A server error ends the session as lost, and polling stops.
    polls.set(0);
    server = pollServer(polls, (n, x) -> x.sendResponseHeaders(500, -1));
    try {
      openLongPolling(server, events);
      // 1006 is the code given for a lost session.
      assertEquals(1006, next(events));
      Thread.sleep(300);
      // Still one poll after 300 ms shows that the 500 stopped polling instead of starting a
      // retry.
      assertEquals(1, polls.get());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void rejectsHostsWithPortOrSchemeAndCollectsEveryFailure() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
    // A host that carries a port or a scheme is rejected as INVALID_URI before the factory is ever
    // called, which is why attempts stays 0.
    for (String host : new String[] {"127.0.0.1:80", "ws://127.0.0.1"}) {
      var e = assertThrows(ClientException.class, () -> new VirtualWebSocketBuilder(host, 80, "", false)
          .open(() -> {
            attempts.incrementAndGet();
            return new RWebSocket() { };
          }));
      assertEquals(ClientException.Reason.INVALID_URI, e.getReason());
    }
    assertEquals(0, attempts.get());

    int port;
    // Binds an ephemeral port and closes it at once, so the port is very likely unused and
    // connections to it fail.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var builder = new VirtualWebSocketBuilder("127.0.0.1", port, "", false)
        .forceHeader("DuplexConnectionID", "id-2");
    var e = assertThrows(ClientException.class, () -> builder.open(() -> new RWebSocket() { }));
    assertEquals(ClientException.Reason.CONNECT_FAILED, e.getReason());
    // With the default connection type both transports are tried and each failure is attached as
    // suppressed; with WEB_SOCKETS forced there is only one.
    assertEquals(2, e.getSuppressed().length);
    e = assertThrows(ClientException.class, () -> builder.connectionType(ConnectionType.WEB_SOCKETS)
        .open(() -> new RWebSocket() { }));
    assertEquals(1, e.getSuppressed().length);
  }
}
