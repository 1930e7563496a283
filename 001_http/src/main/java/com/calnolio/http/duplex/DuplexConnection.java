package com.calnolio.http.duplex;

import com.calnolio.base.misc.Uuid;
import com.calnolio.http.Backoff;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._websocket.VirtualizableWebSocketBuilder;
import com.calnolio.http.duplex._message.Message;
import com.calnolio.http.websocket.ExceptionHandler;
import com.calnolio.http.websocket.RWebSocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A duplex connection between a client and a server. It is used on the client
 * side (see {@link #create}) as well as on the server side (see {@link #listen}).
 */
public final class DuplexConnection {

    // This class has no public constructor, use the static create() method
    public static DuplexConnectionBuilder create(@NotNull String server, int port, @NotNull String path, boolean useSsl) {
        return new DuplexConnectionBuilder(server, port, path, useSsl);
    }

    /**
     * Client-side entry point: generates a fresh random connection id per call and sends it as a
     * forced header, so the server can map every reconnect of this client onto the same
     * DuplexConnection.
     */
    static DuplexConnection connect(@NotNull VirtualizableWebSocketBuilder builder, @NotNull DuplexConnectionHandler handler, @NotNull MessageSenderConfiguration configuration) throws ClientException {
        String connectionID = Uuid.ofRandom().toString();
        // Must be set before openSocket, because the first open already sends the header and later
        // reconnects reuse the same builder.
        builder.forceHeader(DUPLEX_CONNECTION_ID_HEADER, connectionID);
        DuplexConnection connection = new DuplexConnection(handler, connectionID, configuration);
        // The first open runs outside the reconnect retry loop, so a ClientException here reaches
        // the caller instead of the exception handler.
        connection.openSocket(builder);
        return connection;
    }

    public static DuplexConnectionFactory listen(@NotNull DuplexConnectionHandler handler) {
        return DuplexConnection.listen(handler, MessageSenderConfiguration.DEFAULT);
    }

    public static DuplexConnectionFactory listen(@NotNull DuplexConnectionHandler handler, @NotNull MessageSenderConfiguration configuration) {
        return new ConnectionRegistry(handler, configuration);
    }

    /**
     * Defines different lifecycle states of this connection. See field
     * "state" for explanation.
     */
    enum LifecycleState {
        // Never was connected. The handler has not been given life cycle events.
        DISCONNECTED,

        // The connection is currently connected. The handler has been given
        // its onConnect event.
        CONNECTED,

        // The connection was lost, but it may re-open at any time.
        PAUSED,

        // The connection was closed normally. It cannot be used any longer.
        CLOSED,
    }
    
    public static final String DUPLEX_CONNECTION_ID_HEADER = "DuplexConnectionID";
    public static final int CLOSE_CONNECTION_STATUS = 1000;

    @NotNull private final String connectionId;
    @NotNull private final DuplexConnectionHandler handler;
    @NotNull private final DuplexWebSocketHandler webSocketHandler;
    @NotNull private final ExceptionHandler exceptionHandler;
    @Nullable private MessageReceiver messageReceiver;
    @Nullable private ReconnectAction reconnector;
    @Nullable private DisconnectListener disconnectListener;
    
    /**
     * Indicates what type of underlying connection was used to connect to the
     * server/client. It is null while not connected.
     */
    @Nullable
    private volatile ConnectionType connectionType;

    /**
     * Handles the lifecycle of the connection.
     * 
     * <p>By default, this is DISCONNECTED. This means that the connection has
     * never been established via {@link #handleConnected()}.
     * 
     * <p>On {@link #handleConnected()} this moves into CONNECTED. The first time
     * this happens the handler's onConnect method is called.
     * 
     * <p>If the connection is lost with a status other than a normal closure,
     * this state is PAUSED and reconnecting is attempted.
     * 
     * <p>If the connection is closed with a normal closure status, the handler's
     * onDisconnect method is called and the connection is CLOSED.
     */
    @NotNull private volatile LifecycleState state = LifecycleState.DISCONNECTED;

    /**
     * Defines the supported connection types
     */
    public enum ConnectionType {
        PREFERRED,
        WEB_SOCKETS,
        LONG_POLLING,
    }
    
    private interface DisconnectListener {
        void disconnect(@NotNull DuplexConnection connection);
    }

    private DuplexConnection(@NotNull DuplexConnectionHandler handler, @NotNull String connectionId, @NotNull MessageSenderConfiguration configuration) {
        this.connectionId = connectionId;
        this.handler = handler;
        this.webSocketHandler = new DuplexWebSocketHandler(this, configuration);
        this.exceptionHandler = configuration.getExceptionHandler();
    }

    /**
     * Closes the connection to the remote.
     */
    public void disconnect() {
        webSocketHandler.getMessageSender().closeConnection();
    }

    /**
     * Returns the {@link MessageSender} used to send messages to the remote.
     *
     * @return the external interface to sending messages to the remote.
     */
    @NotNull
    public MessageSender getMessageSender() {
        return webSocketHandler.getMessageSender();
    }

    /**
     * Returns the current state of the duplex connection. Mainly for some debugging.
     * 
     * @return the current connection state
     */
    @NotNull
    public DuplexConnectionState getConnectionState() {
        return new DuplexConnectionState(
                webSocketHandler.getPendingPacketCount(),
                webSocketHandler.getWebSocketClassName(),
                webSocketHandler.getTransferredPacketCount(),
                webSocketHandler.getPacketConfirmationTimeout());
    }

    /**
     * Returns what underlying web socket the connection used or null if it is not connected.
     * 
     * @return the connection type for the connection.
     */
    @Nullable
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Called on every socket open, including reopens after a pause; only the first open from
     * DISCONNECTED calls onConnect, so the handler sees one onConnect per connection id.
     */
    void handleConnected() {
        if (this.state == LifecycleState.CLOSED) {
            // The connection has already been closed, so the handler
            // must not be called again. We just do nothing.
        } else {
            // Tell the handler we have a new connection.
            if (this.state == LifecycleState.DISCONNECTED) {
                this.messageReceiver = this.handler.onConnect(webSocketHandler.getMessageSender(), connectionId);
            }
            this.state = LifecycleState.CONNECTED;
        }
    }
    
    /**
     * Only status 1000 counts as a final close; any other status pauses the connection and, on the
     * client side, retries on a thread of its own until a reconnect succeeds or the exception
     * handler returns false.
     */
    synchronized void handleDisconnect(int status) {
        if (this.state != LifecycleState.CONNECTED && this.state != LifecycleState.PAUSED) {
            // The connection was never connected or has already been closed.
            return;
        }

        // At this point we know that this.state == LifecycleState.CONNECTED or
        // that this.state == LifecycleState.PAUSED

        this.connectionType = null;
        
        if (isNormalClosure(status)) {
            // The connection has been closed normally.
            handler.onDisconnect(connectionId);
            // Destroyed only after onDisconnect has run; state becomes CLOSED afterwards, so later
            // opens through handleConnected change nothing.
            this.webSocketHandler.destroy();

            // We transition to the closed state, so the connection
            // cannot be re-opened.
            this.state = LifecycleState.CLOSED;
            if (disconnectListener != null) {
                // On the server side this removes the id from the registry, so a later request
                // with the same id creates a new connection.
                disconnectListener.disconnect(this);
            }
            return;
        }

        this.state = LifecycleState.PAUSED;

        // The reconnector is null on the server side, where the client has to reconnect, so a
        // paused server connection just waits for the socket to reopen.
        if (reconnector != null) {
            // Each failed attempt goes to the exception handler; returning false leaves the
            // connection PAUSED. Not on this thread: it may be one of the few request pool threads
            // that opening the new socket needs.
            Thread.startVirtualThread(() -> new Reconnector(exceptionHandler, Backoff.NONE).reconnectLoop(reconnector));
        }
    }

    void notifyMessageCreated(Message message) {
        if (messageReceiver != null) {
            message.fireMessageCreated(messageReceiver);
        }
    }

    void notifyMessageCompleted(Message message) {
        if (messageReceiver != null) {
            message.fireMessageCompleted(messageReceiver);
        }
    }
    
    @FunctionalInterface
    interface ReconnectAction {
        
        void reconnect() throws ClientException;
        
    }

    /**
     * The lambda keeps the builder so handleDisconnect can reopen with the same settings and
     * headers; each open supplies the same webSocketHandler, so message state survives reconnects.
     */
    private void openSocket(@NotNull VirtualizableWebSocketBuilder builder) throws ClientException {
        reconnector = () -> {
            connectionType = builder.open(() -> webSocketHandler).connectionType();
        };

        reconnector.reconnect();
    }
    
    private boolean isNormalClosure(int status) {
        return status == CLOSE_CONNECTION_STATUS;
    }

    private static final class ConnectionRegistry implements DuplexConnectionFactory {
        
        private final Map<String, DuplexConnection> connections = new ConcurrentHashMap<>();
        
        private final @NotNull DuplexConnectionHandler handler;
        private final @NotNull MessageSenderConfiguration configuration;

        private ConnectionRegistry(@NotNull DuplexConnectionHandler handler, @NotNull MessageSenderConfiguration configuration) {
            this.handler = handler;
            this.configuration = configuration;
        }
        
        @Override
        public @NotNull RWebSocket createDuplexConnection(@NotNull DuplexConnectionRequest request) {
            String connectionID = request.getConnectionID();
            // One step, so two requests with the same new id arriving together share a connection.
            DuplexConnection connection = connections.computeIfAbsent(connectionID, id -> {
                DuplexConnection created = new DuplexConnection(handler, id, configuration);
                created.disconnectListener = this::removeConnection;
                return created;
            });
            
            return connection.webSocketHandler;
        }
        
        private void removeConnection(@NotNull DuplexConnection connection) {
            // Only this connection: a newer one under the same id stays.
            connections.remove(connection.connectionId, connection);
        }
    }

}
