/*
 * Writes one info log line for each registered metric that passes the loggingEnabled predicate.
 * run walks the registry and dispatches on the metric's runtime type to an overloaded print. Each
 * print builds a line that starts with the metric name and then appends comma-separated fields.
 * Meter and Timer share printMeter's rate fields, while Histogram and Timer share addPercentiles.
 */
package com.quavenor.util

import com.codahale.metrics._
import com.quavenor.util.log.Logging
import com.quavenor.util.metrics.TimeUnitSnapshot

/**
 * @param loggingEnabled decides whether to log the metrics, metric => true would log all metrics
 */
class MetricsReporter(metricRegistry: MetricRegistry, loggingEnabled: Metric => Boolean) extends Logging {

  import _root_.scala.jdk.CollectionConverters._

  /**
   * Each call reads the registry's metrics afresh, so repeated calls log the values current at
   * that moment; metrics rejected by loggingEnabled are skipped before the type match.
   */
  def run() {
    metricRegistry.getMetrics.asScala.foreach { case (metricName, metric) =>
      if(loggingEnabled(metric)) {
        metric match {
          case m: Meter => print(metricName, m)
          case t: Timer => print(metricName, t)
          case h: Histogram => print(metricName, h)
          case c: Counter => print(metricName, c)
          case g: Gauge[_] => print(metricName, g)
        }
      }
    }
  }

  /**
   * Takes Metered so that both Meter and Timer can use it; the first field starts with a space
   * right after the name, so a metric named requests with count 5 gives "requests count=5,
   * fifteenMinuteRate=0.01, ...", with every rate at two decimals.
   */
  private def printMeter(builder: StringBuilder, meter: Metered) {
    builder.append(" count=%d".format(meter.getCount))
    builder.append(", fifteenMinuteRate=%2.2f".format(meter.getFifteenMinuteRate))
    builder.append(", fiveMinuteRate=%2.2f".format(meter.getFiveMinuteRate))
    builder.append(", oneMinuteRate=%2.2f".format(meter.getOneMinuteRate))
    builder.append(", meanRate=%2.2f".format(meter.getMeanRate))
  }

  private def print(metricName: String, meter: Meter) {
    val builder = new StringBuilder(metricName)

    printMeter(builder, meter)

    info(builder.toString)
  }

  /**
   * Appends six quantiles at two decimals, so a median of 3.14159 becomes ", 0.50=3.14"; each
   * entry begins with a comma, so a field must already be written.
   */
  private def addPercentiles(builder: StringBuilder, snapshot: Snapshot): Unit = {
    builder.append(", 0.50=%2.2f".format(snapshot.getMedian))
    builder.append(", 0.75=%2.2f".format(snapshot.get75thPercentile))
    builder.append(", 0.95=%2.2f".format(snapshot.get95thPercentile))
    builder.append(", 0.98=%2.2f".format(snapshot.get98thPercentile))
    builder.append(", 0.99=%2.2f".format(snapshot.get99thPercentile))
    builder.append(", 0.999=%2.2f".format(snapshot.get999thPercentile))
  }

  private def print(metricName: String, histogram: Histogram) {
    val builder = metricNameToString(metricName)

    builder.append(" count=%d".format(histogram.getCount))
    builder.append(", min=%d".format(histogram.getSnapshot.getMin))
    builder.append(", max=%d".format(histogram.getSnapshot.getMax))
    builder.append(", mean=%2.2f".format(histogram.getSnapshot.getMean))
    builder.append(", stdDev=%2.2f".format(histogram.getSnapshot.getStdDev))
    addPercentiles(builder, histogram.getSnapshot)

    info(builder.toString)
  }

  private def print(metricName: String, timer: Timer) {
    val builder = metricNameToString(metricName)

    printMeter(builder, timer)

    // Only the snapshot goes through TimeUnitSnapshot.toMillisSnapshot; the rates from printMeter
    // come straight from the timer.
    val snapshot = TimeUnitSnapshot.toMillisSnapshot(timer.getSnapshot)
    builder.append(", min=%d".format(snapshot.getMin))
    builder.append(", max=%d".format(snapshot.getMax))
    builder.append(", mean=%2.2f".format(snapshot.getMean))
    builder.append(", stdDev=%2.2f".format(snapshot.getStdDev))
    addPercentiles(builder, snapshot)

    info(builder.toString)
  }

  private def print(metricName: String, counter: Counter) {
    val builder = metricNameToString(metricName)
    builder.append(" count=%d".format(counter.getCount))

    info(builder.toString)
  }

  private def print(metricName: String, gauge: Gauge[_]) {
    val builder = metricNameToString(metricName)
    // The value is formatted with %s, so a gauge of any type prints its string form, and a null
    // value prints as "null".
    builder.append(" gauge=%s".format(gauge.getValue))

    info(builder.toString)
  }

  private def metricNameToString(metricName: String): _root_.scala.StringBuilder = {
    new StringBuilder(metricName)
  }
}
