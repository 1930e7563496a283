/*
 * Immutable holder of the settings a message sender reads: an exception handler, a maximum packet
 * size and a factory for executors. createExecutorService calls the supplier on every call, so
 * with the default supplier each call yields a new executor.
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

    public static final int DEFAULT_MAX_PACKET_SIZE = 8192;

    public MessageSenderConfiguration(@NotNull ExceptionHandler exceptionHandler, int maxPacketSize, @NotNull Supplier<@NotNull ExecutorService> executorServiceSupplier){
        this.exceptionHandler = exceptionHandler;
        this.maxPacketSize = maxPacketSize;
        this.executorServiceSupplier = executorServiceSupplier;
    }

    /**
     * Core and max are both 100 and the queue is unbounded, so at most 100 threads run and further
     * tasks wait in the queue. Core timeout lets an idle executor shrink to no threads after 2
     * minutes.
     */
    public static final Supplier<@NotNull ExecutorService> DEFAULT_EXECUTOR_SERVICE_SUPPLIER = ()->{
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                100,
                100,
                2, TimeUnit.MINUTES,
                new LinkedBlockingDeque<>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    };

    /**
     * Declared after the supplier because static fields initialize in textual order; placed
     * earlier, it would capture a null supplier.
     */
    public static final MessageSenderConfiguration DEFAULT = new MessageSenderConfiguration(
            new DefaultExceptionHandler(),
            DEFAULT_MAX_PACKET_SIZE,
            MessageSenderConfiguration.DEFAULT_EXECUTOR_SERVICE_SUPPLIER);

    @NotNull
    private final ExceptionHandler exceptionHandler;

    private final int maxPacketSize;

    @NotNull
    private final Supplier<@NotNull ExecutorService> executorServiceSupplier;

    @NotNull
    public ExecutorService createExecutorService(){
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
