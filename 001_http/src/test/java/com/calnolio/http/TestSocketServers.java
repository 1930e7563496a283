package com.calnolio.http;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WWebSocket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Servers on 127.0.0.1 handing each connection to the RWebSocket that {@code handlers} gives for the
 * client's DuplexConnectionID header, with a WWebSocket writing back to that client.
 */
public final class TestSocketServers {

  private TestSocketServers() {
  }

  /** The queue's next event, or null after five seconds without one. */
  public static Object next(BlockingQueue<?> queue) throws InterruptedException {
    // poll returns null on timeout, so a test that expects an event fails on its assertion instead
    // of hanging when the event never comes.
    return queue.poll(5, TimeUnit.SECONDS);
  }

  /**
   * The constructor blocks until onStart counts down the latch, or until five seconds pass.
   */
  public static final class Ws extends WebSocketServer implements AutoCloseable {
    private final Function<String, RWebSocket> handlers;
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Every pong frame adds the socket it arrived on, so a test can wait for a pong with next.
     */
    public final BlockingQueue<WebSocket> pongs = new LinkedBlockingQueue<>();
    /** While set, every handshake is refused with 404. */
    public volatile boolean refuse;

    public Ws(Function<String, RWebSocket> handlers) throws InterruptedException {
      // Port 0 lets the system pick a free port; tests read it from the server's address.
      super(new InetSocketAddress("127.0.0.1", 0));
      this.handlers = handlers;
      start();
      // await returns false after five seconds rather than throwing, so a server that never
      // started shows up later as a failed connection.
      started.await(5, TimeUnit.SECONDS);
    }

    public record Conn(WebSocket ws, RWebSocket handler) implements WWebSocket {
      public void writeText(String s) { ws.send(s); }
      public void writeBinary(ByteBuffer b) { ws.send(b); }
      public void close(int code, String message) { ws.close(code, message); }
    }

    @Override public void onOpen(WebSocket ws, ClientHandshake hs) {
      // The handler is chosen by the handshake's DuplexConnectionID header, the same key
      // LongPolling uses for its sessions.
      Conn c = new Conn(ws, handlers.apply(hs.getFieldValue(DUPLEX_ID)));
      // The attachment is how onClose and onMessage find this connection's Conn and handler again.
      ws.setAttachment(c);
      c.handler.onConnect(c);
    }
    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
      Conn c = ws.getAttachment();
      // A socket that never got through onOpen has no attachment, so there is no handler to tell.
      if (c != null) c.handler.onDisconnect(code, reason);
    }
    @Override public void onMessage(WebSocket ws, String text) {
      Conn c = ws.getAttachment();
      c.handler.onText(c, text);
    }
    @Override public void onMessage(WebSocket ws, ByteBuffer bytes) {
      Conn c = ws.getAttachment();
      c.handler.onBinary(c, bytes);
    }
    @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket ws, Draft d, ClientHandshake hs)
        throws InvalidDataException {
      // Throwing InvalidDataException makes the library reject the handshake. The flag is read on
      // every handshake, so setting it affects only connections made afterwards.
      if (refuse) throw new InvalidDataException(CloseFrame.REFUSE, "refused");
      return super.onWebsocketHandshakeReceivedAsServer(ws, d, hs);
    }
    @Override public void onWebsocketPong(WebSocket ws, Framedata f) { pongs.add(ws); }
    @Override public void onError(WebSocket ws, Exception e) { }
    @Override public void onStart() { started.countDown(); }
    /**
     * stop waits up to 1000 ms for the server's threads to finish.
     */
    @Override public void close() throws InterruptedException { stop(1000); }
  }

  private static final String DUPLEX_ID = "DuplexConnectionID", TYPE = "long_polling_message_type";

  /** Long polling as LongPollingWebSocket speaks it; a GET waits up to 200 ms for messages. */
  public static final class LongPolling implements AutoCloseable {
    private final HttpServer server;
    /**
     * A cached pool gives each exchange its own thread, so a GET blocked in take does not hold up
     * a POST from the same client.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Sessions are keyed by DuplexConnectionID. A PUT creates one, and a request with any method
     * other than PUT, GET or POST, or a call to Session.close, removes it.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Function<String, RWebSocket> handlers;

    public LongPolling(Function<String, RWebSocket> handlers) throws IOException {
      this.handlers = handlers;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setExecutor(executor);
      server.createContext("/", ex -> {
        // The try-with-resources closes every exchange after handle returns or throws. On
        // interruption the interrupt flag is set again.
        try (ex) {
          handle(ex);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      });
      server.start();
    }

    public int port() {
      return server.getAddress().getPort();
    }

    /**
     * A WWebSocket for one long-polling client: server writes wait in `waiting` until the client's
     * next GET collects them.
     */
    private final class Session implements WWebSocket {
      final String id;
      final RWebSocket handler;
      final List<Object[]> waiting = new ArrayList<>();

      Session(String id) {
        this.id = id;
        handler = handlers.apply(id);
      }
      public void writeText(String s) { add("TEXT", s.getBytes(StandardCharsets.UTF_8)); }
      public void writeBinary(ByteBuffer b) {
        // Copies the remaining bytes, which moves the buffer's position to its limit.
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        add("BINARY", bytes);
      }
      synchronized void add(String type, byte[] bytes) {
        waiting.add(new Object[] {type, IByteList.of(bytes)});
        // Wakes a GET waiting in take, so it returns the new message at once instead of after the
        // full 200 ms.
        notifyAll();
      }
      public void close(int code, String message) {
        // Removing the session first means later requests with this id get 404.
        sessions.remove(id);
        handler.onDisconnect(code, message);
      }
      synchronized List<Object[]> take() throws InterruptedException {
        // Waits only once, and only when nothing is queued. The copy and clear hand every queued
        // message to exactly one GET, and an empty result becomes a 204.
        if (waiting.isEmpty()) wait(200);
        List<Object[]> taken = new ArrayList<>(waiting);
        waiting.clear();
        return taken;
      }
    }

    private void handle(HttpExchange ex) throws IOException, InterruptedException {
      String id = ex.getRequestHeaders().getFirst(DUPLEX_ID);
      Session s = sessions.get(id);
      String method = ex.getRequestMethod();
      if (method.equals("PUT")) {
        // A PUT for an existing id keeps that session and calls its handler's onConnect again.
        if (s == null) sessions.put(id, s = new Session(id));
        ex.getResponseHeaders().add(DUPLEX_ID, id);
        ex.sendResponseHeaders(200, -1);
        // Runs after the headers are sent, so anything the handler writes in onConnect is queued
        // for the client's first GET.
        s.handler.onConnect(s);
      } else if (s == null) {
        // GET, POST or any other method for an unknown id gets 404.
        ex.sendResponseHeaders(404, -1);
      } else if (method.equals("GET")) {
        List<Object[]> taken = s.take();
        if (taken.isEmpty()) {
          ex.sendResponseHeaders(204, -1);
        } else {
          // Groups payloads by type, keeping the order in which each type first appears. For
          // example, TEXT a, BINARY b, TEXT c gives {TEXT: [a, c], BINARY: [b]}, so the order
          // between the two types is lost within one response.
          Map<String, List<IByteList>> byType = taken.stream().collect(Collectors.groupingBy(
              m -> (String) m[0], LinkedHashMap::new, Collectors.mapping(m -> (IByteList) m[1], Collectors.toList())));
          byte[] body = Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY,
              byType.entrySet().stream().collect(IMap.collector(Map.Entry::getKey, e -> IList.of(e.getValue().toArray()))));
          ex.sendResponseHeaders(200, body.length);
          ex.getResponseBody().write(body);
        }
      } else if (method.equals("POST")) {
        byte[] body = ex.getRequestBody().readAllBytes();
        // Only a header value of exactly TEXT is decoded as UTF-8 text; a missing or different
        // value is passed on as binary.
        if ("TEXT".equals(ex.getRequestHeaders().getFirst(TYPE))) {
          s.handler.onText(s, new String(body, StandardCharsets.UTF_8));
        } else {
          s.handler.onBinary(s, ByteBuffer.wrap(body));
        }
        ex.sendResponseHeaders(200, -1);
      } else {
        // Any other method, such as DELETE, ends the session with close code 1000 and no reason.
        sessions.remove(id);
        ex.sendResponseHeaders(200, -1);
        s.handler.onDisconnect(1000, null);
      }
    }

    @Override
    public void close() {
      server.stop(0);
      // shutdownNow interrupts GETs still waiting in take; the context handler catches that
      // interruption.
      executor.shutdownNow();
    }
  }
}
