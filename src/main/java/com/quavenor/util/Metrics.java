/*
 * Hands out perf4j Log4J stop watches and, the first time a tag is seen, invokes exposeTag on the
 * Perf4J statistics MBean through the platform MBean server. Seen tags are kept in a concurrent
 * set that is cleared once it holds more than 10000, after which tags get exposed again. If that
 * MBean is not registered, a flag stops all later exposure attempts, but a stop watch is still
 * returned on every call.
 */
package com.quavenor.util;

import com.quavenor.util.log.Log;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

public final class Metrics {
    private static ObjectName perf4JMBean = null;

    /**
     * Read without the lock on the fast path, so it must be a concurrent set.
     */
    private static Set<String> tags = ConcurrentHashMap.newKeySet();
    /**
     * Starts true; cleared once the MBean is found missing, and never set back.
     */
    private static boolean perf4JMBeanFound = true;
    
    static {
        try {
            perf4JMBean = new ObjectName("org.perf4j:type=StatisticsExposingMBean,name=Perf4J");
        } catch (Exception e) {
            e.toString();
        }
    }
        
    /**
     * Returns a new StopWatch using a backing Log4J logger.
     **/
    public static StopWatch getStopWatch(String tag) {
        if (perf4JMBeanFound) {
            // Unless the tag was initialized previously, do so here.
            boolean needExposure = false;
            if (!tags.contains(tag)) {
                // Checked again under the lock so only one thread adds a given tag and exposes it.
                synchronized (tags) {
                    if (!tags.contains(tag)) {
                        // Purge cache on retrieving new tag if more than 10000 have accumulated.
                        if (tags.size() > 10000) {
                            Log.info(Metrics.class, "Clearing tags: '%s'", tag);
                            tags.clear();
                        }

                        tags.add(tag);
                        needExposure = true;
                    }
                }
            }
    
            if (needExposure) {
                try {
                    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    // The tag is passed as the operation's single String argument.
                    mbs.invoke(perf4JMBean, "exposeTag", new String[] { tag }, new String[] { "java.lang.String" });
                    Log.info(Metrics.class, "Exposed tag: '%s'", tag);
                } catch (InstanceNotFoundException infe) {
                    perf4JMBeanFound = false;
                    Log.error(Metrics.class, "Can't find instance: '%s', skipping expose to MBean", perf4JMBean.getCanonicalName());
                } catch (Throwable t) {
                    Log.error(Metrics.class, t, "Error exposing tag: '%s'", tag);
                }
            }
        }

        // Returned whether exposure was skipped, succeeded or failed.
        return new Log4JStopWatch(tag);
    }

    private Metrics() {
        // Prevent instantation
    }
}
