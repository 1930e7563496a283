package com.calnolio.http.duplex;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.http.authentication.ServerAuthenticator;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._websocket.DefaultExceptionHandler;
import com.calnolio.http.client._internal._websocket.VirtualWebSocketBuilder;
import com.calnolio.http.websocket.ExceptionHandler;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * DuplexConnectionBuilder is a builder for duplex connections, that holds the WebSocketBuilder, plus a lot of other duplex specific settings.
 *
 */
public final class DuplexConnectionBuilder {
    
    private final VirtualWebSocketBuilder webSocketBuilder;
    private @NotNull ExceptionHandler exceptionHandler;
    private int maxPacketSize;
    private @NotNull Supplier<@NotNull ExecutorService> executorServiceSupplier;
    
    /**
     * The exception handler passed here is also given to the socket builder; exceptionHandler()
     * must keep both in step.
     */
    DuplexConnectionBuilder(@NotNull String server, int port, @NotNull String path, boolean useSsl) {
        this.exceptionHandler = new DefaultExceptionHandler();
        this.maxPacketSize = MessageSenderConfiguration.DEFAULT_MAX_PACKET_SIZE;
        this.executorServiceSupplier = MessageSenderConfiguration.DEFAULT_EXECUTOR_SERVICE_SUPPLIER;
        
        // Connect timeout is fixed at 10 time units of Duration.of and cannot be changed through
        // this builder.
        this.webSocketBuilder = new VirtualWebSocketBuilder(server, port, path, useSsl)
                .connectTimeout(Duration.of(10L))
                .exceptionHandler(this.exceptionHandler);
    }
    
    /**
     * ForceHeader forces a header to be set on connection.
     *
     * @param name
     *            the name of the header
     * @param value
     *            the value of the header to be set
     * @return the current {@link DuplexConnectionBuilder} context.
     */
    public DuplexConnectionBuilder forceHeader(@NotNull String name, @NotNull String value) {
        webSocketBuilder.forceHeader(name, value);

        return this;
    }

    public DuplexConnectionBuilder authenticate(@NotNull ServerAuthenticator authenticator) {
        webSocketBuilder.authenticate(authenticator);
        
        return this;
    }

    public DuplexConnectionBuilder proxySettings(@NotNull ProxySettings settings) {
        webSocketBuilder.proxySettings(settings);
        
        return this;
    }
    
    /**
     * Sets the exception handle that the connection is to use. If unset, it will use the {@link DefaultExceptionHandler} class.
     *
     * @param exceptionHandler the exception handler to use
     * @return the current {@link DuplexConnectionBuilder} context.
     */
    @NotNull
    public DuplexConnectionBuilder exceptionHandler(@NotNull ExceptionHandler exceptionHandler) {
        // Stored for the MessageSenderConfiguration built in connect() and also passed on to the
        // socket builder, so reconnect and message errors reach the same handler.
        this.exceptionHandler = exceptionHandler;
        this.webSocketBuilder.exceptionHandler(exceptionHandler);
        
        return this;
    }
    
    /**
     * Sets the maximum number of bytes in a packet. Used when sending messages. If unset, then the build will
     * use {@link MessageSenderConfiguration#DEFAULT_MAX_PACKET_SIZE}.
     * 
     * <p>Note: the minimum value used is 1.
     *
     * @param size the upper bound size of a packet
     * @return the current {@link DuplexConnectionBuilder} context.
     */
    @NotNull
    public DuplexConnectionBuilder maxPacketSize(int size) {
        // Values of zero or below are clamped, e.g. maxPacketSize(0) or maxPacketSize(-5) both
        // store 1.
        maxPacketSize = Math.max(size, 1);
        
        return this;
    }
    
    /**
     * Sets the connection type for the web socket.
     *
     * @param type the connections type
     * @return the current {@link DuplexConnectionBuilder} context.
     */
    @NotNull
    public DuplexConnectionBuilder connectionType(@NotNull DuplexConnection.ConnectionType type) {
        webSocketBuilder.connectionType(type);
        
        return this;
    }
    
    /**
     * Sets the executor service supplier that the duplex is to use. If unset, it will use use the value
     * {@link MessageSenderConfiguration#DEFAULT_EXECUTOR_SERVICE_SUPPLIER}
     *
     * @param supplier the executor service supplier
     * @return the current {@link DuplexConnectionBuilder} context.
     */
    @NotNull
    public DuplexConnectionBuilder executorServiceSupplier(@NotNull Supplier<@NotNull ExecutorService> supplier) {
        executorServiceSupplier = supplier;
        
        return this;
    }
    
    /**
     * Open the connection, and return a {@link DuplexConnection}, that uses the given event handler.
     *
     * @param handler an event handler that will have lifecycle event of the connection as well as
     *                creating the messageReceiver
     * @return a duplex connection that can be notified on connect and disconnect.
     */
    public DuplexConnection connect(@NotNull DuplexConnectionHandler handler) throws ClientException {
        // A new configuration is built on each call, so builder changes made after connect() do
        // not affect connections already opened.
        return DuplexConnection.connect(webSocketBuilder, handler, new MessageSenderConfiguration(exceptionHandler, maxPacketSize, executorServiceSupplier));
    }

}
