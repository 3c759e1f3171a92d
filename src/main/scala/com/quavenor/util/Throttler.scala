package com.quavenor.util

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}

import com.quavenor.util.time.{RealTimeSource, TimeSourceInterface}

/**
  * A somewhat reliable Throttler helper used to control how often a block of code is executed.
  * By default the code will first be executed immediately. If you want to delay the first execution use the
  * delayInitialRun parameter. The initial run is delayed by the throttle duration provided
  * (e.g. Throttler(java.time.Duration.ofMillis(60 * 1000), delayInitialRun=true).
  *
  * The objective here is not to be perfectly precise but to be fast and mostly reliable for under contention.
  *
  * @param quietPeriod Throttle periods less than 500 millis do not make sense, especially when
  *                    considering System.currentTimeMillis() may not be perfectly
  *                    accurate
  */
class Throttler(quietPeriod: java.time.Duration, timeSource: TimeSourceInterface = RealTimeSource, delayInitialRun: Boolean = false) extends ThrottlerInterface {
  /**
   * With a delay the first call waits one quiet period; otherwise it runs f.
   */
  private val nextRunTime = if (delayInitialRun) {
    new AtomicLong(timeSource.now + quietPeriod.toMillis)
  } else {
    new AtomicLong(timeSource.now)
  }

  /**
    * Runs the provided function within the throttling constraints
    *
    * Example:
    * val throttler = new Throttler(5-minutes)
    * for (item <- Seq(1,2,3)) {throttler.throttle{println("blah")} }
    *
    * This will print:
    * blah
    *
    * @param f Function to run within dampening constraints
    */
  override def throttle(f: => Unit): Unit = {
    val nextRun = nextRunTime.get()
    if (timeSource.now >= nextRun) {
      val updatedRunTime = timeSource.now + quietPeriod.toMillis
      // Only the compare-and-set winner runs f, so contending callers get one run per quiet
      // period; a throwing f still uses up the period.
      if (nextRunTime.compareAndSet(nextRun, updatedRunTime)) {
        f
      }
    }
  }
}

/**
  * A helper to make sure code is not called more than X times.
  */
class CountingThrottler(maxCount: Int) extends ThrottlerInterface {
  private val currentCount = new AtomicInteger(0)

  override def throttle(f: => Unit): Unit = {
    // The count only grows, so once it reaches maxCount f stops running for good. Only callers whose
    // own increment stays within maxCount run f.
    if (currentCount.get() < maxCount && currentCount.incrementAndGet() <= maxCount) {
      f
    }
  }
}

/**
  * A helper to rate limit how often code gets run.
  */
class IntervalCountingThrottler(maxCount: => Int, intervalMs: => Long, timeSource: TimeSourceInterface = RealTimeSource)
  extends ThrottlerInterface {
  private val currentCount = new AtomicInteger(0)
  private val nextRunTime = new AtomicLong(timeSource.now)

  /**
   * maxCount and intervalMs are by-name, so they are reread on every call.
   */
  override def throttle(f: => Unit): Unit = {
    if (maxCount == 0 || intervalMs == 0) { // Zero values of any parameter disables throttling
      f
    } else {
      val nextRun = nextRunTime.get()
      if (timeSource.now >= nextRun) {
        val updatedRunTime = timeSource.now + intervalMs
        if (nextRunTime.compareAndSet(nextRun, updatedRunTime)) {
          currentCount.set(0)
        }
      }

      // Rejected calls still increment. With maxCount 3, counts 0 to 2 run f and later calls wait
      // for the next interval's reset.
      if (currentCount.getAndIncrement() < maxCount) {
        f
      }
    }
  }
}

/**
  * A helper to sample attempts to run code every N times.
  * i.e. if sampleOneOutOfEvery is "5" then every 5th attempt to call throttle() will run the provided code.
  */
class SamplingThrottler(sampleOneOutOfEvery: => Int) extends ThrottlerInterface {
  private val currentCount = new AtomicInteger(0)

  override def throttle(f: => Unit): Unit = {
    // Values below 1 never run f. With 5, calls 1, 6 and 11 run f (counts 0, 5, 10).
    if (sampleOneOutOfEvery >= 1 && (currentCount.getAndIncrement() % sampleOneOutOfEvery == 0)) {
      f
    }
  }
}

trait ThrottlerInterface {
  def throttle(f: => Unit): Unit
}
