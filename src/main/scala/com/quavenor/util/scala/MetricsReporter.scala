/*
 * Periodically logs a snapshot of every metric in the global Yammer metrics registry. The
 * companion object reads the period from configuration and schedules a MetricsReporter on one
 * shared daemon Timer. Each run matches every metric by type and hands it to the matching print
 * overload, which starts from the name prefix, appends its own fields and emits one info line.
 */
package com.quavenor.util.scala

import java.util.concurrent.TimeUnit
import java.util.{Timer, TimerTask}
import com.yammer.metrics.core._
import com.quavenor.util.log.Logging
import collection.JavaConversions._
import configuration.ModuleConfiguration

class MetricsReporter() extends TimerTask with Logging {
  /**
   * Runs on the Timer's background thread once per period, logging one line per registered metric.
   */
  def run() {
    com.yammer.metrics.Metrics.allMetrics() foreach {
      case (metricName, metric) =>
        metric match {
          case m: MeterMetric => print(metricName, m)
          case m: TimerMetric => print(metricName, m)
          case m: HistogramMetric => print(metricName, m)
          case m: CounterMetric => print(metricName, m)
          case m: GaugeMetric[_] => print(metricName, m)
        }
    }
  }

  /**
   * Appends the rate part shared by meters and timers, e.g. event type "requests" with a
   * per-second rate unit gives " (requests/s)", then the count and four rates with two decimals.
   */
  def printMeter(builder: StringBuilder, meter: Metered) {
    builder.append(" (%s/%s)".format(meter.eventType(), unitAbbreviation(meter.rateUnit())))
    builder.append(" count=%d".format(meter.count()))
    builder.append(", fifteenMinuteRate=%2.2f".format(meter.fifteenMinuteRate()))
    builder.append(", fiveMinuteRate=%2.2f".format(meter.fiveMinuteRate()))
    builder.append(", oneMinuteRate=%2.2f".format(meter.oneMinuteRate()))
    builder.append(", meanRate=%2.2f".format(meter.meanRate()))
  }

  def print(metricName: MetricName, meter: MeterMetric) {
    val builder = metricNameToString(metricName)
    printMeter(builder, meter)
    info(builder.toString())
  }

  def print(metricName: MetricName, histogram: HistogramMetric) {
    val builder = metricNameToString(metricName)
    builder.append(" count=%d".format(histogram.count()))
    builder.append(", min=%2.2f".format(histogram.min()))
    builder.append(", max=%2.2f".format(histogram.max()))
    builder.append(", mean=%2.2f".format(histogram.mean()))
    builder.append(", stdDev=%2.2f".format(histogram.stdDev()))

    // The returned array follows the order of the requested quantiles, so index 0 is the median
    // and index 5 the 0.999 quantile.
    val percentiles = histogram.percentiles(0.5d, 0.75d, 0.95d, 0.98d, 0.99d, 0.999d)
    builder.append(", 0.50=%2.2f".format(percentiles(0)))
    builder.append(", 0.75=%2.2f".format(percentiles(1)))
    builder.append(", 0.95=%2.2f".format(percentiles(2)))
    builder.append(", 0.98=%2.2f".format(percentiles(3)))
    builder.append(", 0.99=%2.2f".format(percentiles(4)))
    builder.append(", 0.999=%2.2f".format(percentiles(5)))
    info(builder.toString())
  }

  def print(metricName: MetricName, timer: TimerMetric) {
    val builder: StringBuilder = metricNameToString(metricName)
    printMeter(builder, timer)
    builder.append(" count=%d".format(timer.count()))
    builder.append(", min=%2.2f".format(timer.min()))
    builder.append(", max=%2.2f".format(timer.max()))
    builder.append(", mean=%2.2f".format(timer.mean()))
    builder.append(", stdDev=%2.2f".format(timer.stdDev()))

    val percentiles = timer.percentiles(0.5d, 0.75d, 0.95d, 0.98d, 0.99d, 0.999d)
    builder.append(", 0.50=%2.2f".format(percentiles(0)))
    builder.append(", 0.75=%2.2f".format(percentiles(1)))
    builder.append(", 0.95=%2.2f".format(percentiles(2)))
    builder.append(", 0.98=%2.2f".format(percentiles(3)))
    builder.append(", 0.99=%2.2f".format(percentiles(4)))
    builder.append(", 0.999=%2.2f".format(percentiles(5)))
    info(builder.toString())
  }

  def print(metricName: MetricName, counter: CounterMetric) {
    val builder = metricNameToString(metricName)
    builder.append(" count=%d".format(counter.count()))
    info(builder.toString())
  }

  def print(metricName: MetricName, gauge: GaugeMetric[_]) {
    val builder = metricNameToString(metricName)
    builder.append(" gauge=%s".format(gauge.value()))
    info(builder.toString())
  }

  /**
   * Maps each of the seven TimeUnit values to a short suffix for the rate label.
   */
  def unitAbbreviation(unit: TimeUnit): String = {
    unit match {
      case TimeUnit.NANOSECONDS => "ns"
      case TimeUnit.MICROSECONDS => "us"
      case TimeUnit.MILLISECONDS => "ms"
      case TimeUnit.SECONDS => "s"
      case TimeUnit.MINUTES => "m"
      case TimeUnit.HOURS => "h"
      case TimeUnit.DAYS => "d"
    }
  }

  /**
   * Builds the prefix group.type.name with a trailing space, e.g. group "db", type "Pool", name
   * "active" gives "db.Pool.active "; callers append to the returned builder.
   */
  def metricNameToString(metricName: MetricName) = {
    new StringBuilder("%s.%s.%s ".format(metricName.getGroup, metricName.getType, metricName.getName))
  }

}

object MetricsReporter extends ModuleConfiguration {
  /**
   * Reporting interval in seconds; zero or negative disables reporting.
   */
  val Period = config.getInt("metrics.reporter.period.seconds", 60)

  /**
   * Daemon timer, so a pending report does not keep the JVM alive.
   */
  val timer = new Timer("metrics-log-reporter", true)

  def startReporter {
    if (Period > 0) {
      // E.g. the default 60 gives 60000 ms: first report after one minute, then one every minute.
      // Calling this twice schedules two reporters on the same timer.
      val periodAsMillis = TimeUnit.SECONDS.toMillis(Period)
      timer.schedule(new MetricsReporter(), periodAsMillis, periodAsMillis)
    }
  }

  def stopReporter {
    // Cancels the shared timer for good; a later startReporter call with a positive period makes
    // schedule throw IllegalStateException.
    timer.cancel()
  }
}
