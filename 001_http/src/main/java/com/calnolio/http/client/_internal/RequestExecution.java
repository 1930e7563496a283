/*
 * CompletableFuture that runs its default asynchronous stages on a shared, bounded pool of daemon
 * threads. of() wraps another future: when that future completes, its outcome is copied into the
 * wrapper on the pool, and cancelling the wrapper cancels the wrapped future. newIncompleteFuture
 * makes derived stages instances of this class too, so they also use the pool. A shutdown hook
 * stops the pool when the JVM exits.
 */
package com.calnolio.http.client._internal;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RequestExecution<T> extends CompletableFuture<T> {

    private static final Logger logger = LogManager.getLogger(RequestExecution.class);
    /**
     * Shared by every instance and exposed publicly; created once when the class loads.
     */
    public static final ThreadPoolExecutor THREAD_POOL = createThreadPool();

    @Nullable
    private final CompletableFuture<T> delegate;

    /**
     * Used for derived stages, which have no wrapped future and complete like an ordinary
     * CompletableFuture.
     */
    private RequestExecution() {
        super();
        delegate = null;
    }

    private RequestExecution(@NotNull CompletableFuture<T> delegate) {
        super();
        this.delegate = delegate;
        // Copies the delegate's result, or its failure, once the delegate completes. Should the
        // pool reject that step, the rejection fails this future.
        delegate.whenCompleteAsync(this::onComplete, defaultExecutor())
                .exceptionally(e -> {
                    completeExceptionally(e);
                    return null;
                });
    }

    public static <U> RequestExecution<U> of(CompletableFuture<U> delegate) {
        return new RequestExecution<>(delegate);
    }

    @Override
    public Executor defaultExecutor() {
        return THREAD_POOL;
    }

    @Override
    public <U> RequestExecution<U> newIncompleteFuture() {
        return new RequestExecution<>();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only a derived stage cancels itself. A wrapper instead forwards the cancel, and its own
        // state follows once the wrapped future reports the cancellation.
        if (delegate == null) {
            return super.cancel(mayInterruptIfRunning);
        }

        return delegate.cancel(mayInterruptIfRunning);
    }

    private void onComplete(T result, Throwable throwable) {
        if (throwable == null) {
            complete(result);
        } else {
            completeExceptionally(throwable);
        }
    }

    static {
        // shutdown lets queued tasks finish but accepts no new ones.
        Runtime.getRuntime().addShutdownHook(new Thread(THREAD_POOL::shutdown));
    }

    private static ThreadPoolExecutor createThreadPool() {
        // With 4 processors the pool keeps 4 core threads and queues up to 16 tasks. Once the
        // queue is full it adds threads up to 16. After that, further tasks are rejected.
        return new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors() * 4,
                2,
                TimeUnit.MINUTES,
                new ArrayBlockingQueue<>(Runtime.getRuntime().availableProcessors() * 4),
                new ThreadFactory() {
                    // Synchronized, as thread creation can be concurrent.
                    private int counter = 0;

                    @Override
                    public synchronized Thread newThread(@NotNull Runnable r) {
                        Thread thread = new Thread(r, "Request thread pool thread-" + ++counter);
                        logger.trace("created thread " + thread.getName());
                        // Daemon threads do not stop the JVM from exiting.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }
}
