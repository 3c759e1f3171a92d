package com.quavenor.util.scala

import com.quavenor.util.log.Logging

import org.perf4j.StopWatch

import java.util.concurrent.TimeUnit
import scala.collection.concurrent.TrieMap

import com.yammer.metrics.{Instrumented, MetricsGroup}
import com.yammer.metrics.Timer

/**
 * Shared by every instance of every class that mixes in the trait, keyed by runtime class, so all
 * instances of one class share one metrics group.
 */
object Metrics {
  val classToMetricsGroup: TrieMap[Class[_], MetricsGroup] = new TrieMap[Class[_], MetricsGroup]()
}

/**
 * Trait for easily exporting codahale/yammer metrics. Usage:
 *
 * {{{
 *   class MyClass extends Metrics {
 *     def timeExpensiveStuff() {
 *       time("expensive") {
 *         // do expensive computation
 *       }
 *     }
 *
 *     def meterInterestingStuff(count: Long) {
 *       meter("interesting", "events", TimeUnit.SECONDS, count)
 *     }
 *   }
 * }}}
 */
trait Metrics extends Instrumented with Logging {


  /**
   * Time a function with a timer that will keep track of calls.
   *
   * <p/>
   *
   * This block will generate both a timer metric as well as a stop watch
   * log entry.
   *
   * @param tag The tag used in the metric name
   * @param fn closure to execute.
   * @tparam T return type of the closure
   * @return return value of the closure. Note that this means we just
   *         pass return values through.
   */
  def time[T](tag: String)(fn: => T): T = {
    // Every call records into the global timer, and also into a per-organization timer when
    // organizationId is not -1.
    withOrganizationTimer(tag, fn)
  }

  /**
   * Add a meter that records the rate of an event over time to report the throughput.
   *
   * <p/>
   *
   * This block will generate a meter metric named "tag-Meter" as well as a stopwatch
   * metric.
   *
   * @param eventType event type this will meter
   * @param unit time unit used by this meter
   */
  def meter[T](tag: String, eventType: String, unit: TimeUnit): Unit = {
    // Passing true makes the meter call mark() with no argument, so the 0 count is ignored.
    withOrganizationMeter(tag, eventType, unit, 0, true)
  }

  /**
   * Add a meter that records the rate of an event over time to report the throughput.
   *
   * <p/>
   *
   * This block will generate a meter metric named "tag-Meter" as well as a stopwatch
   * metric.
   *
   * @param eventType type of event
   * @param unit time unit used by this meter
   * @param count number of events
   */
  def meter[T](tag: String, eventType: String, unit: TimeUnit, count: Long): Unit = {
    withOrganizationMeter(tag, eventType, unit, count, false)
  }

  /**
   * Add a gauge that reports instantaneous readings of the given function.
   *
   * <p/>
   *
   * This block will generate a gauge metric named "tag-Gauge".
   *
   * @param fn closure to execute.
   */
  def gauge[T](tag: String)(fn: => T): Unit = {
    withOrganizationGauge(tag, fn)
  }

  /**
   * Add a counter that reports a running count over time.
   *
   * <p/>
   *
   * This block will generate a counter metric named "tag-Counter".
   *
   * @param delta count to add
   */
  def counter[T](tag: String, delta: Long): Unit = {
    withOrganizationCounter(tag, delta)
  }

  /**
   * Add a histogram that reports on the distribution of values.
   *
   * <p/>
   *
   * This block will generate a histogram metric named "tag-Histogram" as well as a stopwatch.
   */
  def histogram[T](tag: String, biased: Boolean = false)(value: Long): Unit = {
    withOrganizationHistogram(tag, biased, value)
  }

  def stopWatch(tag: String): StopWatch = {
    // The result is not recorded in any MetricsGroup; the caller must stop it.
    com.quavenor.util.Metrics.getStopWatch(tag);
  }

  /**
   * Returns the timer instead of the closure's result, so fn's value is discarded.
   */
  def timeWithTimer[T](tag: String)(fn: => T): Timer = {
    val klass = getClass
    val name = tag + "-Timer"

    // The log line appears only when the class gets its first group, and names whichever metric
    // triggered it.
    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new global metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    val timer = metricsGroup.timer(name)

    // withGlobalTimer records into this same "tag-Timer", so it is not timed again here.
    withOrganizationTimer(tag, fn)

    timer
  }

  def withOrganizationTimer[T](tag: String, fn: => T): T = {
    val orgId = organizationId;

    // -1 means no organization: only the global metric is recorded.
    if (orgId == -1) {
      withGlobalTimer(tag, fn)
    } else {
      val klass = getClass
      // For tag "query" and orgId 255 this gives "query#00000000000000FF-Timer"; a negative id
      // prints as its two's-complement hex, so -2 becomes FFFFFFFFFFFFFFFE.
      val name = tag + "#" + "%016X".format(orgId) + "-Timer"

      val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
        klass, {
          info("Creating new organization metrics group for '%s'", name)
          new MetricsGroup(klass)
        }
      )

      val timer = metricsGroup.timer(name)

      timer.time {
        // The organization timer wraps the global one, so its durations include the global timer's
        // and stopwatch's own overhead.
        withGlobalTimer(tag, fn)
      }
    }
  }

  def withGlobalTimer[T](tag: String, fn: => T): T = {
    val klass = getClass
    val name = tag + "-Timer"

    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new global metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    val timer = metricsGroup.timer(name)

    timer.time {
      // The stopwatch tag is the class name plus the metric name, e.g. "com.x.Foo.query-Timer".
      val sw: StopWatch = stopWatch("%s.%s".format(klass.getName, name))
      try {
        fn
      } finally {
        sw.stop()
      }
    }
  }

  def withOrganizationMeter[T](tag: String, eventType: String, unit: TimeUnit, count: Long, isMarkCounter: Boolean) {
    val orgId = organizationId

    if (orgId == -1) {
      withGlobalMeter(tag, eventType, unit, count, isMarkCounter)
    } else {
      val klass = getClass
      val name = tag + "#" + "%016X".format(orgId) + "-Meter"

      val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(klass, {
        info("Creating new metrics group for '%s'", name)
        new MetricsGroup(klass)
      })

      val meter = metricsGroup.meter(name, eventType, unit)

      // This stopwatch spans both the organization mark and the global meter's mark.
      val sw: StopWatch = stopWatch("%s.%s".format(klass.getName, name))
      if (isMarkCounter) {
        meter.mark()
      } else {
        meter.mark(count)
      }

      // The same count is marked globally, so the global meter is the sum over all organizations
      // and the no-organization case.
      withGlobalMeter(tag, eventType, unit, count, isMarkCounter)

      sw.stop()
    }
  }

  def withGlobalMeter[T](tag: String, eventType: String, unit: TimeUnit, count: Long, isMarkCounter: Boolean) {
    val klass = getClass
    val name = tag + "-Meter"

    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    val meter = metricsGroup.meter(name, eventType, unit)

    val sw: StopWatch = stopWatch("%s.%s".format(klass.getName, name))

    if (isMarkCounter) {
      meter.mark()
    } else {
      meter.mark(count)
    }

    sw.stop()
  }

  def withOrganizationGauge[T](tag: String, fn: => T) {
    val orgId = organizationId

    if (orgId == -1) {
      withGlobalGauge(tag, fn)
    } else {
      val klass = getClass
      val name = tag + "#" + "%016X".format(orgId) + "-Gauge"

      val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
        klass, {
          info("Creating new metrics group for '%s'", name)
          new MetricsGroup(klass)
        }
      )

      // The gauge keeps the by-name closure, so fn is evaluated on each reading, not now.
      metricsGroup.gauge(name) {
        fn
      }

      // Registers a separate global gauge over the same closure; each gauge evaluates fn on its
      // own.
      withGlobalGauge(tag, fn)
    }
  }

  def withGlobalGauge[T](tag: String, fn: => T) {
    val klass = getClass
    val name = tag + "-Gauge"

    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    metricsGroup.gauge(name) {
      fn
    }
  }

  def withOrganizationCounter[T](tag: String, delta: Long) {
    val orgId = organizationId
    if (orgId == -1) {
      withGlobalCounter(tag, delta)
    } else {
      val klass = getClass
      val name = tag + "#" + "%016X".format(orgId) + "-Counter"

      val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
        klass, {
          info("Creating new metrics group for '%s'", name)
          new MetricsGroup(klass)
        }
      )

      val counter = metricsGroup.counter(name)
      // The global counter below gets the same delta, so it totals across organizations.
      counter += delta;

      withGlobalCounter(tag, delta)
    }
  }

  def withGlobalCounter[T](tag: String, delta: Long) {
    val klass = getClass
    val name = tag + "-Counter"

    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    val counter = metricsGroup.counter(name)
    counter += delta;
  }

  def withOrganizationHistogram[T](tag: String, biased: Boolean, value: Long) {
    val orgId = organizationId

    if (orgId == -1) {
      withGlobalHistogram(tag, biased, value)
    } else {
      val klass = getClass
      val name = tag + "#" + "%016X".format(orgId) + "-Histogram"

      val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
        klass, {
          info("Creating new metrics group for '%s'", name)
          new MetricsGroup(klass)
        }
      )

      val histogram = metricsGroup.histogram(name, biased)

      val sw: StopWatch = stopWatch("%s.%s".format(klass.getName, name))
      histogram += value

      // This stopwatch covers the global histogram update as well.
      withGlobalHistogram(tag, biased, value)
      sw.stop()
    }
  }

  def withGlobalHistogram[T](tag: String, biased: Boolean, value: Long) {
    val klass = getClass
    val name = tag + "-Histogram"

    val metricsGroup = Metrics.classToMetricsGroup.getOrElseUpdate(
      klass, {
        info("Creating new metrics group for '%s'", name)
        new MetricsGroup(klass)
      }
    )

    val histogram = metricsGroup.histogram(name, biased)

    val sw: StopWatch = stopWatch("%s.%s".format(klass.getName, name))
    histogram += value

    sw.stop()
  }

  /**
   * -1 keeps only global metrics; override to return an organization id to add per-organization
   * metrics.
   */
  def organizationId: Long = -1
}
