/*
 * Adapts a future from elsewhere so that its completion, and every dependent stage built from it,
 * runs on a shared bounded request pool. of wraps a delegate and registers handleCompletion on it,
 * which copies the delegate's value or exception into the wrapper on a pool thread.
 * newIncompleteFuture makes each derived stage another wrapper with no delegate, so
 * defaultExecutor keeps applying down the chain. The pool is built once when the class loads and
 * is shut down by a JVM shutdown hook.
 */
package com.calnolio.http.client._internal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link #of(CompletableFuture) extension} of {@link CompletableFuture} that runs its completion callback in a custom thread-pool.
 */
public final class RequestExecution<T> extends CompletableFuture<T> {

    private static final Logger LOGGER = LogManager.getLogger(RequestExecution.class);

    public static final ThreadPoolExecutor THREAD_POOL = createThreadPool();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(THREAD_POOL::shutdown));
    }

    /**
     * The delegate; null in any new incomplete future.
     */
    @Nullable
    private final CompletableFuture<T> delegate;

    private RequestExecution() {
        super();
        delegate = null;
    }

    private RequestExecution(@NotNull CompletableFuture<T> delegate) {
        this.delegate = delegate;
        // The completion is handed to the pool, so the wrapper completes on a pool thread and not
        // on the thread that completed the delegate.
        delegate.whenCompleteAsync(this::handleCompletion, defaultExecutor());
    }

    /**
     * The extension object for the given future.
     *
     * <p>
     *     A future of the same type is guaranteed for any transforming async operation after this call, such as async whenComplete.
     * </p>
     */
    public static <U> RequestExecution<U> of(CompletableFuture<U> future) {
        return new RequestExecution<>(future);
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
        if (delegate == null)
            return super.cancel(mayInterruptIfRunning);
        // Cancelling the delegate completes it with a CancellationException, which then reaches
        // this wrapper through handleCompletion.
        return delegate.cancel(mayInterruptIfRunning);
    }

    private void handleCompletion(T result, Throwable exception) {
        if (exception == null)
            this.complete(result);
        else
            this.completeExceptionally(exception);
    }

    /**
     * With 4 processors this gives 4 core threads and at most 32. The SynchronousQueue stores no
     * tasks, so once 32 threads are busy a submission runs in the caller's thread. Threads beyond
     * the core count end after 2 idle minutes.
     */
    static ThreadPoolExecutor createThreadPool() {
        return new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors() * 8,
                2,
                TimeUnit.MINUTES,
                new SynchronousQueue<>(),
                new ThreadFactory() {
                    // Synchronized so that threads created at the same time get distinct counter
                    // numbers; daemon threads do not keep the JVM alive.
                    public synchronized Thread newThread(@NotNull Runnable r) {
                        Thread thread =  new Thread(r, "Request thread pool thread-" + (++threadCounter));
                        LOGGER.trace("created thread " + thread.getName());
                        thread.setDaemon(true);
                        return thread;
                    }
                    private int threadCounter = 0;
                },
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }
}
