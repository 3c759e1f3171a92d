/*
 * Builds a ThreadPoolExecutor over a bounded queue. Queue size and thread counts come from the
 * constructor arguments unless module configuration overrides them. The pool can register itself
 * as an MBean for monitoring and live resizing. The constructor resolves settings, then builds the
 * queue and executor through overridable factory methods. Callers submit work through
 * getExecutorService and end the pool with shutdown, which also unregisters the MBean.
 */
package com.quavenor.util.concurrent;

import com.quavenor.util.configuration.ModuleConfigurationHolder;
import com.quavenor.util.log.Log;
import com.quavenor.util.management.ManagementUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;

public class ManagedThreadPool implements ManagedThreadPoolMBean {
    /**
     * Resolved values: the constructor argument or its configuration override. Later resizing
     * through the MBean setters does not change them.
     */
    private final int queueSize;
    private final int minThreads;
    private final int maxThreads;
    private final long threadKeepAliveMillis;
    private final String threadGroupName;
    protected final BlockingQueue<Runnable> queue;
    private final ThreadPoolExecutor executor;
    private final boolean threadsAreDaemons;
    private final String mbeanName;

    public ManagedThreadPool(int queueSize, int minThreads, int maxThreads, long threadKeepAliveMillis, String threadGroupName) {
        this(queueSize, minThreads, maxThreads, threadKeepAliveMillis, threadGroupName, false);
    }

    public ManagedThreadPool(int queueSize, int minThreads, int maxThreads, long threadKeepAliveMillis, String threadGroupName, boolean threadsAreDaemons) {
        this(queueSize, minThreads, maxThreads, threadKeepAliveMillis, threadGroupName, threadsAreDaemons, true);
    }

    public ManagedThreadPool(int queueSize, int minThreads, int maxThreads, long threadKeepAliveMillis, String threadGroupName, boolean threadsAreDaemons, boolean exposeAsMBean) {
        // For group name ingest this is mtp.ingest, so the maximum thread count is read from
        // mtp.ingest.maxThreads.
        final String keyBase = String.format("mtp.%s", threadGroupName);
        final Configuration moduleConfiguration = ModuleConfigurationHolder.get();
        this.queueSize = getIntOrDefault(moduleConfiguration, keyBase, "queueSize", queueSize);
        this.minThreads = getIntOrDefault(moduleConfiguration, keyBase, "minThreads", minThreads);
        this.maxThreads = getIntOrDefault(moduleConfiguration, keyBase, "maxThreads", maxThreads);
        // Keep-alive and the remaining settings are taken as given; only queueSize, minThreads and
        // maxThreads can be overridden.
        this.threadKeepAliveMillis = threadKeepAliveMillis;
        this.threadGroupName = threadGroupName;
        this.threadsAreDaemons = threadsAreDaemons;

        // Order matters: createExecutor hands the queue field to the executor, so the queue is
        // created first.
        queue = createQueue();
        executor = createExecutor();

        if (exposeAsMBean) {
            mbeanName = String.format("com.quavenor:type=ManagedThreadPool,name=%s", threadGroupName);
            ManagementUtil.registerMBean(this, mbeanName);
        } else {
            // Null tells shutdown there is no MBean to unregister.
            mbeanName = null;
        }
    }

    /**
     * Shuts the pool down, waits up to waitMillis for its tasks, then interrupts those still
     * running. The MBean is unregistered so that the group name can be used again.
     */
    public void shutdown(long waitMillis) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. Running tasks are interrupted at once, and the
            // flag is restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        if (mbeanName != null) {
            ManagementUtil.unregisterMBean(mbeanName);
        }
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    protected BlockingQueue<Runnable> createQueue() {
        return new LinkedBlockingQueue<Runnable>(queueSize);
    }

    protected ThreadPoolExecutor createExecutor() {
        // Threads above minThreads start only once the queue is full. When maxThreads are busy and
        // the queue is full, CallerRunsPolicy runs the task on the submitting thread. Example:
        // with min 2, max 10 and queue 100, the pool stays at 2 threads until 100 tasks wait.
        return new ThreadPoolExecutor(minThreads, maxThreads, threadKeepAliveMillis, TimeUnit.MILLISECONDS, queue, createThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    protected ThreadFactory createThreadFactory() {
        return new ThreadFactory() {
            // One counter per factory, so thread names number from 1 for each executor built, e.g.
            // MTP-ingest-1, MTP-ingest-2.
            private AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                final int threadNumber = count.incrementAndGet();
                final String threadName = String.format("MTP-%s-%d", threadGroupName, threadNumber);
                Log.info(this, "Creating new thread: '%s'", threadName);
                final Thread thread = new Thread(r, threadName);
                thread.setDaemon(threadsAreDaemons);
                return thread;
            }
        };
    }

    public long getThreadKeepAliveMillis() {
        return threadKeepAliveMillis;
    }

    @Override
    public int getQueueDepth() {
        // Snapshot of waiting tasks only; tasks already taken by a thread are not counted.
        return queue.size();
    }

    public int getMaxQueueSize() {
        return queueSize;
    }

    public int getMinThreads() {
        return minThreads;
    }

    @Override
    public void setMinThreadCount(int minThreadCount) {
        // Changes the live executor only. getMinThreads still returns the resolved start value,
        // while getMinThreadCount reads the new one.
        executor.setCorePoolSize(minThreadCount);
    }

    @Override
    public void setMaxThreadCount(int maxThreadCount) {
        // ThreadPoolExecutor rejects with IllegalArgumentException a maximum below the current
        // core size or not above zero.
        executor.setMaximumPoolSize(maxThreadCount);
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public int getActiveThreadCount() {
        return executor.getActiveCount();
    }

    @Override
    public int getMinThreadCount() {
        return executor.getCorePoolSize();
    }

    @Override
    public int getMaxThreadCount() {
        return executor.getMaximumPoolSize();
    }

    @Override
    public long getTasksCount() {
        return executor.getTaskCount();
    }

    @Override
    public long getTasksCompletedCount() {
        return executor.getCompletedTaskCount();
    }

    /**
     * Looks up keyBase.propertyName. When the key is present the configured int wins and the
     * override is logged; otherwise the argument is returned unchanged.
     */
    private int getIntOrDefault(Configuration configuration, String keyBase, String propertyName, int defaultValue) {
        final String key = String.format("%s.%s", keyBase, propertyName);

        if (configuration.containsKey(key)) {
            final int value = configuration.getInt(key);
            Log.info(this, "Overriding default value %d with %d for property %s for %s",
                    defaultValue, value, propertyName, keyBase);
            return value;
        } else {
            return defaultValue;
        }
    }
}
