/*
 * Gives a managed pool an executor that makes task submitters wait for a free slot, taken from a
 * semaphore sized to the pool's resolved queue size.
 */
package com.quavenor.util.concurrent;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A managed thread pool that blocks its task (not thread) submitters.
 */
public class ManagedBlockingThreadPool extends ManagedThreadPool {
    public ManagedBlockingThreadPool(int queueSize, int minThreads, int maxThreads, long threadKeepAliveMillis, String threadGroupName, boolean threadsAreDaemons) {
        super(queueSize, minThreads, maxThreads, threadKeepAliveMillis, threadGroupName, threadsAreDaemons);
    }

    @Override
    protected ThreadPoolExecutor createExecutor() {
        // Permits equal the queue capacity, so with a size of 100 a submitter waits once 100 tasks
        // are queued or running.
        return new BlockingThreadPoolExecutor(
                getMaxQueueSize(), getMinThreads(), getMaxThreads(), getThreadKeepAliveMillis(),
                TimeUnit.MILLISECONDS, queue, createThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }
}
