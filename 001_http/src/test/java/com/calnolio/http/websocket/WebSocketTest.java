/*
 * Round trip through WWebSocket against the Ws test server. It checks that the client joins
 * fragmented text and binary answers, that a close from either side is reported once with its
 * code, and that heartbeat pongs resume on a second socket after the first one closes.
 */
package com.calnolio.http.websocket;

import static com.calnolio.http.TestSocketServers.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnolio.http.TestSocketServers;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.enums.Opcode;
import org.junit.jupiter.api.Test;

class WebSocketTest {

  @Test
  void textBinaryHeartbeatAndCloseFromEitherSide() throws Exception {
    BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<>();
    BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    try (var server = new TestSocketServers.Ws(id -> new RWebSocket() {
      public void onConnect(WWebSocket w) { serverEvents.add(w); }
      // Answers in two fragments.
      public void onText(WWebSocket w, String text) {
        // Casting to Ws.Conn reaches the underlying socket, which can send fragments.
        var ws = ((TestSocketServers.Ws.Conn) w).ws();
        ws.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("echo ".getBytes()), false);
        // Only the second fragment is marked final, so the client must join "echo " and the text
        // into one message.
        ws.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(text.getBytes()), true);
      }
      public void onBinary(WWebSocket w, ByteBuffer binary) {
        var ws = ((TestSocketServers.Ws.Conn) w).ws();
        ws.sendFragmentedFrame(Opcode.BINARY, ByteBuffer.wrap(new byte[] {1}), false);
        // The answer is 1 followed by the bytes received, so {2, 3} comes back as {1, 2, 3}.
        ws.sendFragmentedFrame(Opcode.BINARY, binary, true);
      }
      public void onDisconnect(int code, String reason) { serverEvents.add(code); }
    })) {
      RWebSocket client = new RWebSocket() {
        public void onConnect(WWebSocket w) { events.add("connected"); }
        public void onText(WWebSocket w, String text) { events.add(text); }
        public void onBinary(WWebSocket w, ByteBuffer binary) {
          byte[] bytes = new byte[binary.remaining()];
          binary.get(bytes);
          events.add(bytes);
        }
        // A slow handler: the server's answer to our close arrives while it runs, and must not be
        // reported as a second disconnect.
        public void onDisconnect(int code, String reason) {
          events.add(code);
          try {
            Thread.sleep(300);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      };
      String url = "ws://127.0.0.1:" + server.getPort() + "/socket";

      WWebSocket ws = WWebSocket.createWebSocket(url).open(() -> client);
      assertEquals("connected", next(events));
      ws.writeText("hi");
      assertEquals("echo hi", next(events));
      ws.writeBinary(ByteBuffer.wrap(new byte[] {2, 3}));
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) next(events));
      ws.close(1000, "bye");
      assertEquals(1000, next(events));
      // Skips the writer that the server's onConnect queued.
      next(serverEvents);
      assertEquals(1000, next(serverEvents));

      // The heartbeat stopped with the last socket and must start again for the next one.
      WWebSocket.createWebSocket(url).open(() -> client);
      assertEquals("connected", next(events));
      var serverSide = (TestSocketServers.Ws.Conn) next(serverEvents);
      // Clearing pongs first means only a pong that arrives after the new socket opened counts.
      server.pongs.clear();
      assertEquals(serverSide.ws(), server.pongs.poll(3, TimeUnit.SECONDS));
      // The client reports the server's code 4001 unchanged.
      serverSide.close(4001, "server closes");
      assertEquals(4001, next(events));
    }
  }
}
