/*
 * Immutable settings for the message sender: the exception handler, the maximum packet size, and a
 * supplier that builds executor services on demand. DuplexConnectionBuilder creates one per
 * connect call, while DEFAULT serves the server-side listen path.
 */
package com.calnolio.http.duplex;

import com.calnolio.http.client._internal._websocket.DefaultExceptionHandler;
import com.calnolio.http.websocket.ExceptionHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class MessageSenderConfiguration {

    // The default maximum size of a packet.
    public static final int DEFAULT_MAX_PACKET_SIZE = 8 * 1024;

    // The default method for having an ExecutorService: up to 100 threads, each ending after two
    // idle minutes; tasks queue only once all 100 are busy.
    public static final Supplier<@NotNull ExecutorService> DEFAULT_EXECUTOR_SERVICE_SUPPLIER = () -> {
        // The deque is unbounded, so once all 100 threads are busy submissions wait in the queue
        // instead of being rejected, and with maximum equal to core the pool never grows past 100.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                100,
                100,
                2,
                TimeUnit.MINUTES,
                new LinkedBlockingDeque<>());
        // Core threads otherwise never time out, and since core equals maximum the two-minute
        // keep-alive would apply to no thread without this.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    };
    
    // A default configuration for the MessageSender
    public static final MessageSenderConfiguration DEFAULT = new MessageSenderConfiguration(
            new DefaultExceptionHandler(),
            DEFAULT_MAX_PACKET_SIZE,
            DEFAULT_EXECUTOR_SERVICE_SUPPLIER
    );

    private final @NotNull ExceptionHandler exceptionHandler;
    private final int maxPacketSize;
    private final @NotNull Supplier<@NotNull ExecutorService> executorServiceSupplier;

    public MessageSenderConfiguration(@NotNull ExceptionHandler exceptionHandler, int maxPacketSize, @NotNull Supplier<@NotNull ExecutorService> executorServiceSupplier) {
        this.exceptionHandler = exceptionHandler;
        // Stored as given, with no lower bound; only the builder clamps the size to at least 1.
        this.maxPacketSize = maxPacketSize;
        this.executorServiceSupplier = executorServiceSupplier;
    }

    @NotNull
    public ExecutorService createExecutorService() {
        // The supplier runs on each call, so with the default supplier every call yields a new
        // pool of its own.
        return executorServiceSupplier.get();
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    @NotNull
    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

}
