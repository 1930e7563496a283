/*
 * Emulates a web socket over plain HTTP requests to one URI. PUT opens the session and must echo
 * the DuplexConnectionID header, each outgoing message is a POST tagged with a message type
 * header, a chain of GET polls delivers incoming messages to the RWebSocket callbacks, and DELETE
 * closes the session. Every request goes through applyDefaults. The open flag is shared by close
 * and the poll callbacks; whichever flips it first sends the single onDisconnect and stops
 * polling.
 */
package com.calnolio.http.client._internal._websocket;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Response;
import com.calnolio.http.client._internal.RequestBuilder;
import com.calnolio.http.duplex.DuplexConnection;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WebSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Duplex connection based on long-polling requests.
 */
public final class LongPollingWebSocket implements VirtualizableWebSocket {
  public static final String LONG_POLLING_MESSAGE_TYPE_HEADER = "long_polling_message_type";
  public static final String LONG_POLLING_MESSAGE_TYPE_TEXT = "TEXT";
  public static final String LONG_POLLING_MESSAGE_TYPE_BINARY = "BINARY";

  private static final Logger logger = LogManager.getLogger(LongPollingWebSocket.class);
  private static final long POLL_RETRY_DELAY_MS = 1000;

  @NotNull
  private final RWebSocket webSocket;

  @NotNull
  private final RMap<String, String> headers;
  @Nullable
  private final ProxySettings proxySettings;
  @Nullable
  private final ServerAuthenticator authenticator;
  @NotNull
  private final ExceptionHandler exceptionHandler;

  @NotNull
  private final URI uri;

  private final AtomicBoolean open = new AtomicBoolean(true);

  LongPollingWebSocket(@NotNull AbstractWebSocketBuilder builder,
                       @NotNull String uri,
                       @NotNull WebSocketFactory webSocketFactory) throws ClientException {
    headers = builder.getHttpHeader();
    proxySettings = builder.getProxySettings();
    authenticator = builder.getAuthenticator();
    exceptionHandler = builder.getExceptionHandler();

    logger.debug("Creating LongPolling WebSocket");
    try {
      this.uri = new URI(uri);
    } catch(URISyntaxException ex) {
      throw new ClientException(ClientException.Reason.INVALID_URI, ex);
    }

    // Connect must succeed before onConnect and polling; if it throws, the constructor fails and
    // no poll is started.
    logger.trace("Connecting WebSocket to "+uri);
    webSocket = webSocketFactory.createWebSocket();

    connect(headers.get("DuplexConnectionID"));

    webSocket.onConnect(this);
    startPolling();
  }

  @Override
  public void writeText(String text) throws IOException {
    try {
      sendMessage(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), LONG_POLLING_MESSAGE_TYPE_TEXT);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void writeBinary(@NotNull ByteBuffer data) throws IOException {
    try {
      sendMessage(data, LONG_POLLING_MESSAGE_TYPE_BINARY);
    } catch (ClientException ex) {
      throw new IOException(ex);
    }
  }

  @Override
  public void close(int closeCode, String closeMessage) throws IOException {
    try {
      disconnect();
    } catch (ClientException ex) {
      throw new IOException(ex);
    } finally {
      // The connection is marked closed even if the DELETE fails, which stops the next poll from
      // being scheduled; the handler hears of the close once, here or from a poll finding it gone.
      if (open.getAndSet(false)) webSocket.onDisconnect(closeCode, closeMessage);
    }
  }

  @Override
  @NotNull
  public DuplexConnection.ConnectionType connectionType() {
    return DuplexConnection.ConnectionType.LONG_POLLING;
  }

  private void sendMessage(@NotNull ByteBuffer data, @NotNull String type) throws ClientException {
    // A buffer at position 5 with limit 20 is sliced to 15 bytes, and contentLength is 15;
    // rewinding on each supplier call lets the body be produced again from its start.
    var body = data.position() == 0 ? data : data.slice();
    sendRequest(new RequestBuilder(uri, HttpMethod.POST, () -> RamTunnels.wrap(
        body.rewind()
    )).contentLength(data.remaining()).header(LONG_POLLING_MESSAGE_TYPE_HEADER, type)).close();
  }

  private void connect(@NotNull String connectionId) throws ClientException {
    // Opening fails unless the response echoes exactly the DuplexConnectionID sent in the builder
    // headers; a missing or different ID becomes a ClientException with a reason from the status.
    try(var response = sendRequest(new RequestBuilder(uri, HttpMethod.PUT, RamTunnels::of))) {
      if (!response.httpHeader().firstValue("DuplexConnectionID")
          .filter(id -> id.equals(connectionId))
          .isPresent()) {
        throw new ClientException(reasonFor(response));
      }
    }
  }

  private void disconnect() throws ClientException {
    sendRequest(new RequestBuilder(uri, HttpMethod.DELETE, null)).close();
  }

  @NotNull
  private Response sendRequest(@NotNull RequestBuilder request) throws ClientException {
    return applyDefaults(request).sendAndWait();
  }

  @NotNull
  private RequestBuilder applyDefaults(@NotNull RequestBuilder request) {
    // Headers are copied on every request, so headers forced on the builder after construction
    // also apply.
    for (var entry : headers) {
      request.header(entry.key(), entry.value());
    }

    // Set last, with forceHeader, so caching is disabled on every request.
    request.forceHeader("Cache-Control", "no-cache,no-store");

    if (proxySettings != null) {
      request.proxy(proxySettings);
    }
    if (authenticator != null) {
      request.authenticate(authenticator);
    }

    return request;
  }

  private void startPolling() {
    poll();
  }

  private void poll() {
    // Once close or a lost session clears the flag, the chain stops here without another request.
    if (open.get()) {
      try {
        applyDefaults(new RequestBuilder(uri, HttpMethod.GET, null)).send().whenCompleteAsync((response, ex) -> {
          if (response == null) {
            // A failed request is reported and retried after a pause.
            exceptionHandler.exceptionReadingMessages(ClientException.requestFailed(ex));
            pollAfterFailure();
            return;
          }

          try(response) {
            var status = response.status();
            // Each branch here returns, which skips the poll at the end of the callback;
            // NO_CONTENT therefore calls poll itself, while the other statuses end the chain.
            if (status != HttpStatus.OK) {
              if (status == HttpStatus.GONE || status == HttpStatus.NOT_FOUND) {
                if (open.getAndSet(false)) webSocket.onDisconnect(DuplexConnection.CLOSE_CONNECTION_STATUS, null);
              } else if (status == HttpStatus.NO_CONTENT) {
                poll();
              } else if (open.getAndSet(false)) {
                // Any other status ends the session as lost (1006), as a broken WebSocket does.
                webSocket.onDisconnect(1006, "Poll answered " + status);
              }
              return;
            }

            // The body is decoded as a map from message type to a list of byte payloads; any key
            // other than TEXT is delivered as binary.
            var map = (IMap<String, IList<IByteList>>) Scotty.materialize(response.body().readRemaining(), IMap.class);
            for (var entry : map) {
              var type = entry.key();
              for (var list : entry.value()) {
                var data = list.toArray();

                // Locking on webSocket serializes the callbacks.
                synchronized (webSocket) {
                  if (type.equals(LONG_POLLING_MESSAGE_TYPE_TEXT)) {
                    // Text payloads are decoded as UTF-8, the encoding writeText uses when
                    // sending.
                    webSocket.onText(this, new String(data, StandardCharsets.UTF_8));
                  } else {
                    webSocket.onBinary(this, ByteBuffer.wrap(data));
                  }
                }
              }
            }
          } catch (IOException ex1) {
            // A body that cannot be read is reported, but the callback falls through to the next
            // poll instead of ending the session.
            exceptionHandler.exceptionReadingMessages(ex1);
          }
          // The next poll starts once this body is delivered, so messages arrive in order.
          poll();
        });
      } catch (ClientException e) {
        // A send that fails synchronously is reported and polling is retried after a pause.
        exceptionHandler.exceptionReadingMessages(e);
        pollAfterFailure();
      }
    }
  }

  /**
   * Polls again after a pause, on another thread, so failing polls neither flood the server nor
   * grow this thread's stack.
   */
  private void pollAfterFailure() {
    CompletableFuture.delayedExecutor(POLL_RETRY_DELAY_MS, TimeUnit.MILLISECONDS).execute(this::poll);
  }

  /**
   * A 401 maps to AUTHENTICATION_FAILED, a 407 to PROXY_AUTHENTICATION_FAILED, and any other code,
   * such as 403, to CONNECT_FAILED.
   */
  @NotNull
  private static ClientException.Reason reasonFor(Response response) {
    return switch (response.status().code()) {
      case 401 -> ClientException.Reason.AUTHENTICATION_FAILED;
      case 407 -> ClientException.Reason.PROXY_AUTHENTICATION_FAILED;
      default -> ClientException.Reason.CONNECT_FAILED;
    };
  }
}
