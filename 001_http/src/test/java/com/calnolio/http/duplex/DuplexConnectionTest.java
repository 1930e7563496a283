/*
 * Tests DuplexConnection end to end over WebSockets and long polling, then drives one connection
 * handler by hand with packets built here. Side is used for both ends and queues every id,
 * message, tunnel and disconnect it receives. exchangeBothWaysAndDisconnect connects a client,
 * runs exchange in each direction through the other end's queue, and disconnects. The last test
 * feeds packets out of order and repeated, and checks what gets delivered, what gets confirmed,
 * and how connections are reused by id.
 */
package com.calnolio.http.duplex;

import static com.calnolio.http.TestSocketServers.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.http.TestSocketServers;
import com.calnolio.http.client._internal._websocket.DefaultExceptionHandler;
import com.calnolio.http.duplex.DuplexConnection.ConnectionType;
import com.calnolio.http.duplex._message.MessageType;
import com.calnolio.http.duplex._message.Packet;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WWebSocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class DuplexConnectionTest {

  /** One end's handler and receiver, recording what it is given. */
  static final class Side implements DuplexConnectionHandler, MessageReceiver {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    final BlockingQueue<String> ids = new LinkedBlockingQueue<>();
    /**
     * Volatile because the connection sets it on its own thread and the test thread reads it.
     */
    volatile MessageSender sender;

    public MessageReceiver onConnect(MessageSender sender, String connectionId) {
      this.sender = sender;
      ids.add(connectionId);
      return this;
    }
    public void onDisconnect(String connectionId) { events.add("disconnect"); }
    public void byteArrayReceived(byte[] data) { events.add(data); }
    public void beamableReceived(Beamable beamable) { events.add(beamable); }
    public void tunnelOpened(RByteTunnel tunnel) {
      // Reads on its own thread so tunnelOpened returns at once; the whole tunnel content, or the
      // exception, is queued as a single event.
      new Thread(() -> {
        try {
          events.add(tunnel.readRemaining());
        } catch (Exception e) {
          events.add(e);
        }
      }).start();
    }
    public void tunnelClosed(RByteTunnel tunnel) { events.add("tunnelClosed"); }
  }

  static final MessageSenderConfiguration CONFIG = new MessageSenderConfiguration(
      new DefaultExceptionHandler(), 1000, MessageSenderConfiguration.DEFAULT_EXECUTOR_SERVICE_SUPPLIER);

  /**
   * Each byte is i times step truncated to a byte; with step 7, i = 40 gives 280, which becomes
   * 24.
   */
  static byte[] bytes(int length, int step) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) bytes[i] = (byte) (i * step);
    return bytes;
  }

  static void exchange(MessageSender from, BlockingQueue<Object> to) throws InterruptedException {
    // Both are larger than the 1000-byte maxPacketSize, so each is split: 2500 bytes into three
    // packets, 3000 into three.
    byte[] big = bytes(2500, 1), tunnel = bytes(3000, 7);
    from.sendMessage(big);
    from.sendMessage(IList.of("a", "b"));
    // An empty message holds back none after it.
    from.sendMessageInOrder(new byte[0], "order");
    for (int i = 0; i < 5; i++) from.sendMessageInOrder(new byte[] {(byte) i}, "order");
    from.sendMessage(RamTunnels.wrap(tunnel));
    List<Object> got = new ArrayList<>();
    // Ten events: the big array, the list, the empty array, five single bytes, the tunnel content
    // and tunnelClosed. Their order across kinds is not fixed, so they are matched by removal and
    // not by position.
    for (int i = 0; i < 10; i++) got.add(next(to));
    assertTrue(got.remove("tunnelClosed") && got.remove(IList.of("a", "b"))
        && got.removeIf(b -> ((byte[]) b).length == 0), got::toString);
    // After the removals only the byte arrays are left, and of those the single-byte ones must
    // come in send order.
    assertEquals(List.of(0, 1, 2, 3, 4), got.stream().map(b -> (byte[]) b).filter(b -> b.length == 1).map(b -> (int) b[0]).toList());
    assertTrue(got.stream().anyMatch(b -> Arrays.equals((byte[]) b, big)));
    assertTrue(got.stream().anyMatch(b -> Arrays.equals((byte[]) b, tunnel)));
  }

  static void exchangeBothWaysAndDisconnect(Side server, int port, ConnectionType type) throws Exception {
    Side client = new Side();
    DuplexConnection connection = DuplexConnection.create("127.0.0.1", port, "duplex", false)
        .maxPacketSize(1000).connectionType(type).connect(client);
    assertEquals(type, connection.getConnectionType());
    // Both ends report the same connection id.
    assertEquals(next(client.ids), next(server.ids));
    exchange(client.sender, server.events);
    exchange(server.sender, client.events);
    // Byte array 3, beamable 1, in order 5, tunnel 3 and its empty end: 13 packets at least.
    assertTrue(connection.getConnectionState().getTransferredPackets() >= 13);
    connection.disconnect();
    assertEquals("disconnect", next(client.events));
    assertEquals("disconnect", next(server.events));
  }

  @Test
  void exchangesEveryKindOfMessageOverWebSockets() throws Exception {
    Side server = new Side();
    DuplexConnectionFactory factory = DuplexConnection.listen(server, CONFIG);
    try (var ws = new TestSocketServers.Ws(id -> factory.createDuplexConnection(() -> id))) {
      exchangeBothWaysAndDisconnect(server, ws.getPort(), ConnectionType.WEB_SOCKETS);
    }
  }

  @Test
  void exchangesEveryKindOfMessageOverLongPolling() throws Exception {
    Side server = new Side();
    DuplexConnectionFactory factory = DuplexConnection.listen(server, CONFIG);
    try (var lp = new TestSocketServers.LongPolling(id -> factory.createDuplexConnection(() -> id))) {
      exchangeBothWaysAndDisconnect(server, lp.port(), ConnectionType.LONG_POLLING);
    }
  }

  /**
   * Builds a Scotty-encoded BYTE_ARRAY packet, narrowing each int to a byte.
   */
  static ByteBuffer packet(long messageId, long packetId, boolean last, int... data) {
    byte[] bytes = new byte[data.length];
    for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
    return ByteBuffer.wrap(Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY,
        new Packet(messageId, MessageType.BYTE_ARRAY, packetId, last, IByteList.of(bytes))));
  }

  @Test
  void reassemblesPacketsDropsRepeatedMessagesAndKeepsConnectionsById() throws Exception {
    Side side = new Side();
    DuplexConnectionFactory factory = DuplexConnection.listen(side, CONFIG);
    RWebSocket handler = factory.createDuplexConnection(() -> "id");
    // A second request for the same id returns the handler that already exists.
    assertSame(handler, factory.createDuplexConnection(() -> "id"));
    BlockingQueue<String> confirmations = new LinkedBlockingQueue<>();
    // Decodes each packet that the handler writes back and records its type and message/packet id.
    WWebSocket socket = new WWebSocket() {
      public void writeText(String string) { }
      public void writeBinary(ByteBuffer binary) throws IOException {
        Packet p = Packet.receive(binary);
        confirmations.add(p.getMessageType() + " " + p.getMessageId() + "/" + p.getPacketId());
      }
      public void close(int code, String message) { }
    };
    handler.onConnect(socket);
    // Message 0 is sent as packet 1 and then packet 0; once packet 0 fills the gap it is delivered
    // as {1, 2, 3, 4}, and the repeated packet 0 carrying 9 is dropped. Message 2 is delivered
    // before message 1, so byte-array messages are not held back for order, and each repeat is
    // dropped.
    handler.onBinary(socket, packet(0, 1, true, 3, 4));
    handler.onBinary(socket, packet(0, 0, false, 1, 2));
    handler.onBinary(socket, packet(0, 0, true, 9));
    handler.onBinary(socket, packet(2, 0, true, 6));
    handler.onBinary(socket, packet(2, 0, true, 9));
    handler.onBinary(socket, packet(1, 0, true, 5));
    handler.onBinary(socket, packet(1, 0, true, 9));
    // poll does not wait, so each message must already have been delivered when onBinary returned.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) side.events.poll());
    assertArrayEquals(new byte[] {6}, (byte[]) side.events.poll());
    assertArrayEquals(new byte[] {5}, (byte[]) side.events.poll());
    assertNull(side.events.poll());
    // Every packet is confirmed, a repeated one too, in case its first confirmation was lost.
    for (String id : List.of("0/1", "0/0", "0/0", "2/0", "2/0", "1/0", "1/0")) {
      assertEquals("CONFIRMATION " + id, next(confirmations));
    }
    // A normal close ends the connection, so its id is free for a new one.
    handler.onDisconnect(1000, null);
    assertEquals("disconnect", side.events.poll());
    assertNotSame(handler, factory.createDuplexConnection(() -> "id"));
  }
}
