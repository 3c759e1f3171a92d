package com.quavenor.util.concurrent;

/**
 * MBean interface to expose ManagedThreadPool stats and manage some parameters.
 */
public interface ManagedThreadPoolMBean {
    int getQueueDepth();

    int getActiveThreadCount();

    /**
     * Min and max map to the executor's core and maximum pool sizes, and both can be changed at
     * runtime.
     */
    int getMinThreadCount();
    void setMinThreadCount(int minThreadCount);

    int getMaxThreadCount();
    void setMaxThreadCount(int maxThreadCount);

    long getTasksCount();
    long getTasksCompletedCount();
}
