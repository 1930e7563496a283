package com.calnolio.http.client._internal._http_client._websocket;

import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._websocket.AbstractWebSocketBuilder;
import com.calnolio.http.client._internal._websocket.VirtualizableWebSocket;
import com.calnolio.http.duplex.DuplexConnection;
import com.calnolio.http.websocket.RWebSocket;
import com.calnolio.http.websocket.WebSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** This class is NOT thread-safe. */
final class WebSocketConnection implements VirtualizableWebSocket {
    private static final Logger LOG = LogManager.getLogger(WebSocketConnection.class);
    /**
     * One scheduler shared by every connection in the process, sending a pong to each open socket
     * every 1000 ms.
     */
    private static final HeartbeatScheduler heartbeat = new HeartbeatScheduler(1000L);
    /**
     * 1006 is the WebSocket status for an abnormal close where no close frame was received; it is
     * reported when a failed send shows the output side closed.
     */
    private static final int CONNECTION_LOST_CODE = 1006;

    private final RWebSocket handler;
    private @Nullable WebSocket webSocket;
    private @Nullable ByteArrayOutputStream binaryBuffer;
    private @Nullable StringBuffer textBuffer;

    WebSocketConnection(
        final @NotNull AbstractWebSocketBuilder config,
        final @NotNull String uri,
        final @NotNull WebSocketFactory wsFactory
    ) throws ClientException {
        LOG.debug("Creating WebSocket");
        this.handler = wsFactory.createWebSocket();

        WebSocket.Listener listener = new WebSocket.Listener() {

            @Override
            public void onOpen(WebSocket webSocket) {
                // Set here as well as after openSocket, because the listener can be called before
                // openSocket returns.
                WebSocketConnection.this.webSocket = webSocket;
                // A failed heartbeat pong counts as a lost connection only if the socket's output
                // is already closed or the pong failed with an I/O error; otherwise it is ignored.
                heartbeat.register(webSocket, WebSocketConnection.this::handleConnectionLost);
                handler.onConnect(WebSocketConnection.this);
                WebSocket.Listener.super.onOpen(webSocket);
            }

            @Override
            public CompletionStage<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
                // Reports the remote close to the handler and clears the socket, so later writes
                // on this instance fail.
                WebSocketConnection.this.disconnect(statusCode, reason);
                return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
            }

            @Override
            public CompletionStage<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
                WebSocketConnection.this.handleText(data, last);
                return WebSocket.Listener.super.onText(webSocket, data, last);
            }

            @Override
            public CompletionStage<?> onBinary(final WebSocket webSocket, final ByteBuffer data, final boolean last) {
                WebSocketConnection.this.handleBinary(data, last);
                return WebSocket.Listener.super.onBinary(webSocket, data, last);
            }

        };


        LOG.trace("Connecting WebSocket to " + uri);
        WebSocketRequest request = new WebSocketRequest(URI.create(uri), listener)
                .connectTimeout(config.getConnectTimeout())
                .authenticate(config.getAuthenticator());
        @Nullable ProxySettings proxySettings = config.getProxySettings();
        if (proxySettings != null) request.proxy(proxySettings);
        for (RMap.Entry<String, String> h : config.getHttpHeader()) request.getHeaders().append(h.key(), h.value());
        // Blocks until the handshake finishes; onOpen may already have set the same socket.
        webSocket = request.openSocket();
    }

    /** @throws IOException on network or I/O errors. */
    @Override
    public void writeText(final String message) throws IOException {
        try {
            // Waits for the send to finish.
            openSocket().sendText(message, true).get();
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so the thread's interrupt flag is not restored
            // here.
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // The check for a lost connection must run before the cause is rethrown, so the
            // handler sees the disconnect before the caller sees the exception.
            handleConnectionLost(e.getCause());
            unwrapIOException(e);
        }
    }

    /** @throws IOException on network or I/O errors. */
    @Override
    public void writeBinary(final @NotNull ByteBuffer data) throws IOException {
        try {
            openSocket().sendBinary(data, true).get();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            handleConnectionLost(e.getCause());
            unwrapIOException(e);
        }
    }

    @Override
    public void close(final int statusCode, final String message) {
        // The close frame is sent without waiting for it to complete; the handler is told right
        // away and the socket is dropped.
        webSocket.sendClose(statusCode, message);
        disconnect(statusCode, message);
    }


    @Override
    public @NotNull DuplexConnection.ConnectionType connectionType() {
        return DuplexConnection.ConnectionType.WEB_SOCKETS;
    }


    private void handleBinary(final @NotNull ByteBuffer data, final boolean last) {
        // A message arriving in a single frame is passed on directly without copying. Fragments
        // are gathered until the last one comes, and the buffer is then cleared for the next
        // message.
        if (binaryBuffer == null && last) {
            handler.onBinary(this, data);
        } else {
            if (binaryBuffer == null) binaryBuffer = new ByteArrayOutputStream();
            try {
                binaryBuffer.write(RamTunnels.wrap(data).readRemaining());
            } catch (IOException e) {
                //ByteArrayOutputStream should not throw this
                throw new IllegalStateException(e);
            }
            if (last) {
                byte[] bytes = binaryBuffer.toByteArray();
                binaryBuffer = null;
                handler.onBinary(this, ByteBuffer.wrap(bytes));
            }
        }
    }

    private void handleText(final @NotNull CharSequence data, final boolean last) {
        // Same fragment handling as for binary data. For example, "ab" (not last) followed by "c"
        // (last) is delivered as "abc".
        if (textBuffer == null && last) {
            handler.onText(this, data.toString());
        } else {
            if (textBuffer == null) textBuffer = new StringBuffer();
            textBuffer.append(data.toString());
            if (last) {
                String text = textBuffer.toString();
                textBuffer = null;
                handler.onText(this, text);
            }
        }
    }

    /** Null after disconnect, so writing after a close fails at once, as other I/O errors do. */
    private @NotNull WebSocket openSocket() throws IOException {
        final WebSocket ws = webSocket;
        if (ws == null) throw new IOException("WebSocket is closed");
        return ws;
    }

    private void handleConnectionLost(final @NotNull Throwable failure) {
        // Does nothing when the socket is already gone, or when its output is still open and the
        // failure is no I/O error (a send while another is pending). The JDK does not always call
        // onClose when the peer's end closes, so a failed write is the only sign of it.
        if (webSocket == null || !(webSocket.isOutputClosed() || failure instanceof IOException)) return;
        disconnect(CONNECTION_LOST_CODE, "Connection lost");
    }

    private static void unwrapIOException(final @NotNull ExecutionException e) throws IOException {
        Throwable cause = e.getCause();
        if (cause instanceof Error) throw (Error) cause;
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        // Only the assertion checks that the cause is an IOException; any other checked cause
        // would make the cast throw ClassCastException.
        assert cause instanceof IOException;
        throw (IOException) cause;
    }

    private void disconnect(final int statusCode, final String reason) {
        // A second disconnect, such as the remote's close answering ours, is not reported again:
        // the socket is taken and cleared in one step, so only one caller goes on.
        final WebSocket ws;
        synchronized (this) {
            ws = webSocket;
            webSocket = null;
        }
        if (ws == null) return;
        heartbeat.unregister(ws);
        handler.onDisconnect(statusCode, reason);
    }

}
