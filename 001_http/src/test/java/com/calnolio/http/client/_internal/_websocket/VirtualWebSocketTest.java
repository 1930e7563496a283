package com.calnolio.http.client._internal._websocket;

import static com.calnolio.http.TestSocketServers.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnolio.http.TestSocketServers;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.duplex.DuplexConnection.ConnectionType;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WWebSocket;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class VirtualWebSocketTest {

  @Test
  void fallsBackToLongPollingWhenTheUpgradeIsRefused() throws Exception {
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
      var serverSide = (WWebSocket) next(serverEvents);
      ws.writeBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}));
      assertEquals(3, next(serverEvents));
      ws.writeText("hi");
      assertEquals("hi", next(serverEvents));
      assertEquals("echo hi", next(events));
      assertArrayEquals(new byte[] {4, 5}, (byte[]) next(events));
      // The next poll finds the session gone.
      serverSide.close(1000, "bye");
      assertEquals(1000, next(events));
    }
  }

  @Test
  void rejectsHostsWithPortOrSchemeAndCollectsEveryFailure() throws Exception {
    AtomicInteger attempts = new AtomicInteger();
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
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var builder = new VirtualWebSocketBuilder("127.0.0.1", port, "", false)
        .forceHeader("DuplexConnectionID", "id-2");
    var e = assertThrows(ClientException.class, () -> builder.open(() -> new RWebSocket() { }));
    assertEquals(ClientException.Reason.CONNECT_FAILED, e.getReason());
    assertEquals(2, e.getSuppressed().length);
    e = assertThrows(ClientException.class, () -> builder.connectionType(ConnectionType.WEB_SOCKETS)
        .open(() -> new RWebSocket() { }));
    assertEquals(1, e.getSuppressed().length);
  }
}
