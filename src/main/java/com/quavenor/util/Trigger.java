/*
 * Counts items and bytes added by callers and runs a supplied Runnable when the pending count
 * reaches maxCount or, checked by a background daemon thread every half second, when the time
 * window since the last flush has passed. Each flush resets the pending counters and restarts the
 * window, while running totals and a flush count are kept for reporting. Per-second and per-minute
 * counts go into two 60-slot ring buffers indexed by wall-clock second and minute, from which the
 * thread periodically computes throughput, passes it to an optional MetricsCallback and logs it.
 * start launches the thread; stop flushes and then asks it to end.
 */
package com.quavenor.util;

import com.quavenor.util.log.Log;

import java.util.concurrent.atomic.AtomicLong;

/** 
 *  When add is called and the maximum count is reached, or when the window
 *  expires, the specified callback runnable is invoked.
 */
public class Trigger {
    private final String source;
    private final String type;
    private final long maxCount;
    /**
     * Not final: a new size from the setter first applies when the next flush restarts the window.
     */
    private long windowSizeMillis;
    /**
     * Negative turns status reports off; zero reports on every half-second tick.
     */
    private final int printStatusFrequencyInSeconds;
    private final Runnable runnable;
    
    /**
     * byteCount and counter hold only what is pending since the last flush; the total counters are
     * never reset.
     */
    private AtomicLong byteCount = new AtomicLong(0L);
    private AtomicLong totalByteCount = new AtomicLong(0L);
    private AtomicLong counter = new AtomicLong(0L);
    private AtomicLong flushCounter = new AtomicLong(0L);
    private AtomicLong totalCounter = new AtomicLong(0L);
    /**
     * Moved forward only by a flush that actually runs, so it can stay in the past while nothing
     * is pending.
     */
    private AtomicLong nextWindowExpiration = new AtomicLong(0L);
    private final long startTimestamp;
    
    /**
     * Slot s holds the count added during wall-clock second s of a minute (minutes likewise by
     * minute of the hour); stale slots are zeroed by updateSeconds and updateMinutes as time moves
     * on.
     */
    private long[] seconds = new long[60];
    private long[] minutes = new long[60];
    private int lastSecond = 0;
    private int lastMinute = 0;
    
    private Spinner spinner = null;
    
    private MetricsCallback metricsCallback;
    
    public Trigger(String source, String type, 
            long maxCount, long windowSizeMillis, int printStatusFrequencyInSeconds, Runnable runnable) {
        this.source = source;
        this.type = type;
        this.maxCount = maxCount;
        this.windowSizeMillis = windowSizeMillis;
        this.printStatusFrequencyInSeconds = printStatusFrequencyInSeconds;
        this.runnable = runnable;
        this.startTimestamp = System.currentTimeMillis();
        
        this.nextWindowExpiration.set(this.startTimestamp + windowSizeMillis);
    }
    
    public void setCallback(MetricsCallback metricsCallback) {
        this.metricsCallback = metricsCallback;
    }
    
    public void start() {
        this.spinner = new Spinner();
        this.spinner.start();
    }
    
    public void stop() {
        this.flush();
        
        if (this.spinner != null) {
            this.spinner.stopSpinning();
        }
    }

    public void add(long count, long byteCount) {
        // Update counters
        long now = System.currentTimeMillis();
        
        // Example: now = 125500 ms gives second 125.5 % 60 = 5 and minute 2.09 % 60 = 2.
        final int second = this.getSecond(now);
        final int minute = this.getMinute(now);
        
        // Clearing skipped slots before adding keeps an old count in the same slot from being
        // summed in.
        this.updateSeconds(second);
        this.seconds[second] += count;
        this.updateMinutes(minute);
        this.minutes[minute] += count;
        
        this.byteCount.addAndGet(byteCount);
        this.totalByteCount.addAndGet(byteCount);
        
        // Get actual counter
        long actualCounter = this.counter.addAndGet(count);
        this.totalCounter.addAndGet(count);
        
        // Check if counter has expired.
        if (actualCounter >= this.maxCount) {
            // flush locks the trigger, so it never overlaps another flush or the spinner's
            // checkFlush.
            this.flush();
        }
    }
    
    /**
     * Clears/flushes the counters and calls the run method on the configured
     * {@code Runnable}.
     */
    protected synchronized void flush() {
        // Not really a flush if we don't have anything to flush
        if (counter.get() < 1) {
            // Nothing pending: no callback, and the window expiry is left unchanged.
            return;
        }
        
        // Reset buffers
        this.byteCount.set(0L);
        this.counter.set(0L);
        this.flushCounter.incrementAndGet();
        // The window restarts from the flush time, not from the old expiry.
        this.nextWindowExpiration.set(System.currentTimeMillis() + windowSizeMillis);
        
        // Call callback
        this.runnable.run();
    }
    
    protected int getSecond(long now) {
        // Round thousands
        return (int)Math.floor((now / 1e3) % (60));
    }
    
    protected int getMinute(long now) {
        // Round thousands
        return (int)Math.floor((now / 1e3 / 60) % (60));
    }
    
    /**
     * Zeroes every slot after lastSecond up to and including second, wrapping past 59: lastSecond
     * 58 and second 1 clears 59, 0 and 1. The current slot is not zeroed again while the second
     * stays the same, so calls within one second keep accumulating.
     */
    protected void updateSeconds(int second) {
        if (second != this.lastSecond) {
            if (second > this.lastSecond) {
                for (int i = this.lastSecond + 1; i <= second; i++) {
                    this.seconds[i] = 0;
                }
            } else if (second < this.lastSecond) {
                for (int i = this.lastSecond + 1; i <= 59; i++) {
                    this.seconds[i] = 0;
                }

                for (int i = 0; i <= second; i++) {
                    this.seconds[i] = 0;
                }
            }
            
            synchronized (this) {
                this.lastSecond = second;
            }
        }
    }
    
    /**
     * Same wrap-around clearing as updateSeconds, over the minute slots.
     */
    protected void updateMinutes(int minute) {
        if (minute != this.lastMinute) {
            if (minute > this.lastMinute) {
                for (int i = this.lastMinute + 1; i <= minute; i++) {
                    this.minutes[i] = 0;
                }
            } else if (minute < this.lastMinute) {
                for (int i = this.lastMinute + 1; i <= 59; i++) {
                    this.minutes[i] = 0;
                }

                for (int i = 0; i <= minute; i++) {
                    this.minutes[i] = 0;
                }
            }
            
            synchronized (this) {
                this.lastMinute = minute;
            }
        }
    }

    public long getWindowSizeMillis() {
        return windowSizeMillis;
    }

    public void setWindowSizeMillis(long windowSizeMillis) {
        this.windowSizeMillis = windowSizeMillis;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    /**
     * Gets each status report: totals since construction, flush count and three per-second rates,
     * the same values that are logged.
     */
    public interface MetricsCallback {
        public void callback(long now, long elapsed, String source, String type, 
                long totalMessageCount, long totalByteCount, long flushCount, double rollingLast10SecondThroughput, 
                double thisMinuteThroughput, double lastMinuteThroughput);
    }

    /**
     * Manages mechanics/business of the trigger.
     * 
     * 
     */
    public class Spinner extends Thread {
        private int statusCheckCount = 0;
        private volatile boolean continueSpinning = true;
        
        public Spinner() {
            this.setName(String.format("Spinner Thread (%s - %s)", 
                    source, type));
            // A daemon thread, so it does not keep the JVM alive on its own.
            this.setDaemon(true);
        }
        
        @Override
        public void run() {
            // Each tick is about 500 ms; any Throwable from a tick is logged and the loop goes on,
            // so only stopSpinning ends it.
            while (continueSpinning) {
                try {
                    this.status();
                    this.checkFlush();
                    Util.sleep(500L);
                } catch (Throwable t) {
                    Log.error(this, t, "Error in main loop.");
                }
            }
        }
        
        public void stopSpinning() {
            // Volatile so the loop sees the change; the thread exits after finishing its current
            // tick.
            this.continueSpinning = false;
        }
        
        protected void status() {
            // The count is compared before it increments, so a frequency of 5 reports on every
            // 11th tick, about 5.5 seconds apart, then resets.
            if (printStatusFrequencyInSeconds >= 0 && this.statusCheckCount++ >= printStatusFrequencyInSeconds * 2) {
                long now = System.currentTimeMillis();
                
                int second = Trigger.this.getSecond(now);
                Trigger.this.updateSeconds(second);
                int minute = Trigger.this.getMinute(now);
                Trigger.this.updateMinutes(minute);

                // Sums the ten slots before the current second, wrapping: at second 3 it reads 2,
                // 1, 0, then 59 down to 53; the partial current second is left out.
                int rollingLast10Seconds = 0;
                int lastSecond = second;
                for (int i = 1; i <= 10; i++) {
                    if (--lastSecond < 0) {
                        lastSecond = 59;
                    }
                    
                    rollingLast10Seconds += Trigger.this.seconds[lastSecond];
                }
                
                lastSecond = second - 1;
                if (lastSecond < 0) {
                    lastSecond = 59;
                }
                
                int lastMinute = minute - 1;
                if (lastMinute < 0) {
                    lastMinute = 59;
                }
                
                long elapsed = System.currentTimeMillis() - startTimestamp;
                // Per-second rates: the last ten seconds over 10, the previous full minute over
                // 60, and the current minute over the seconds elapsed in it, at least one.
                double rollingLast10SecondsThroughput = rollingLast10Seconds / 10.0;
                // Example: 300 counted in the current minute slot at second 20 gives 15.0 per
                // second.
                double thisMinuteThroughput = (double)minutes[minute] / Math.max(second, 1);
                // The previous minute's slot, wrapping from 0 to 59.
                double lastMinuteThroughput = minutes[lastMinute] / 60.0;
                
                if (metricsCallback != null) {
                    metricsCallback.callback(now, elapsed, source, type, totalCounter.get(), 
                            totalByteCount.get(), flushCounter.get(), rollingLast10SecondsThroughput, 
                            thisMinuteThroughput, lastMinuteThroughput);
                }
                
                // Log status
                Log.info(this, "%s - %s: '%d', MB: '%.1f', fl: '%d', rt: '%s', 10s: '%.2f', min: '%.2f', lmin: '%.2f'", 
                        source, type, totalCounter.get(), totalByteCount.get() / 1024.0 / 1024.0, 
                        flushCounter.get(), TimestampFormatter.formatDHMS(elapsed), 
                        rollingLast10SecondsThroughput, thisMinuteThroughput, lastMinuteThroughput);
                
                // Reset status check counter
                statusCheckCount = 0;
            }
        }
        
        protected void checkFlush() {
            // An expired window with nothing pending is rechecked every tick, so the next add is
            // flushed within about half a second even below maxCount.
            synchronized (Trigger.this) {
                if (System.currentTimeMillis() > nextWindowExpiration.get()) {
                    Trigger.this.flush();
                }
            }
        }
    }

    
}
