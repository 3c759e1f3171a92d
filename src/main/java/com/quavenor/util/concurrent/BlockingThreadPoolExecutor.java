package com.quavenor.util.concurrent;

import com.quavenor.util.log.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool executor that blocks task submitters.
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Counts free task slots. A permit is held from submission until the wrapped task finishes, so
     * at most maxQueueSize tasks are queued or running at once.
     */
    private Semaphore semaphore;

    public BlockingThreadPoolExecutor(int maxQueueSize, int minThreads, int maxThreads, long threadKeepAliveMillis, TimeUnit timeUnit, BlockingQueue<Runnable> runnables, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
        super(minThreads, maxThreads, threadKeepAliveMillis, timeUnit, runnables, threadFactory, rejectedExecutionHandler);
        this.semaphore = new Semaphore(maxQueueSize);
    }

    @Override
    public void execute(final Runnable task) {
        boolean acquired = false;
        // Retries in five-second waits, logging a warning after each one, until a permit is
        // obtained. The submitter blocks here instead of being rejected, unless it is interrupted.
        do {
            try {
                acquired = this.semaphore.tryAcquire(5, TimeUnit.SECONDS);
                if (!acquired) {
                    Log.warn(this, "Unable to acquire empty slot for new task.");
                }
            } catch (InterruptedException e) {
                // The interrupt is kept and the task refused, so an interrupted submitter can stop.
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("Interrupted while waiting for a free slot", e);
            }
        } while (!acquired);
        super.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    BlockingThreadPoolExecutor.this.semaphore.release();
                }
            }
        });
    }
}
