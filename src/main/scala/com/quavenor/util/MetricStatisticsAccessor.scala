/*
 * Turns a codahale metric into a map from MetricStatistic to the StatisticValue to report for it.
 * The public statisticsToReport picks a selector by metric kind. Each selector holds default and
 * optional extractor functions, and a transformer that turns the metric into the input those
 * extractors read. Which extractors run depends on whether SumoMetricsBuilder can convert the
 * metric: if it can, its reporting properties choose among all extractors; otherwise only the
 * defaults run. Histograms and timers merge two selectors' maps.
 */
package com.quavenor.util

import com.codahale.metrics._
import com.quavenor.util.metrics.MetricStatistic._
import com.quavenor.util.metrics.ValueType._
import com.quavenor.util.metrics.carbon.{BasicStatistic, Dimensions, MType}

object MetricStatisticsAccessor {

  /**
   * T is what the extractors read. It is the metric itself for simple selectors and a (Snapshot,
   * ValueType) pair for snapshot statistics.
   */
  private class StatisticsSelector[M <: Metric, T](
                                                    defaultStats: Map[MetricStatistic, T => StatisticValue],
                                                    optionalStats: Map[MetricStatistic, T => StatisticValue] = Map.empty) {

    /**
     * If a key were in both maps, the optional entry would win. The union is rebuilt on every
     * call.
     */
    private def allExtractors = defaultStats ++ optionalStats

    def statisticsToReport(metric: M, transformer: (M => T)): Map[MetricStatistic, StatisticValue] = {
      // The transformer runs once per call, so every snapshot statistic reads the same Snapshot
      // and the values agree with each other.
      val extractionSource = transformer(metric)
      // In Scala 2, mapValues returns a view, so an extractor runs again each time its value is
      // read.
      usedExtractors(metric).mapValues(f => f(extractionSource))
    }

    // Sumo metrics report the statistics selected by their reporting properties; others only the defaults
    private def usedExtractors(metric: M): Map[MetricStatistic, T => StatisticValue] = {
      SumoMetricsBuilder.toSumoMetric(metric) match {
        // The filter covers defaults too. A Sumo Meter listing only M5Rate reports M5Rate alone,
        // without Count or M1Rate.
        case Some(sumoMetric) => allExtractors.filterKeys(sumoMetric.reportingProperties.statisticsToReport.contains)
        case _ => defaultStats
      }
    }
  }

  /**
   * Here the extractors read the metric directly, so the transformer is identity.
   */
  private class SimpleStatisticsSelector[M <: Metric](
                                                       defaultStats: Map[MetricStatistic, M => StatisticValue],
                                                       optionalStats: Map[MetricStatistic, M => StatisticValue] = Map.empty[MetricStatistic, M => StatisticValue]
                                                     ) extends StatisticsSelector[M, M](defaultStats, optionalStats) {

    def statisticsToReport(metric: M): Map[MetricStatistic, StatisticValue] = statisticsToReport(metric, identity)

  }

  /**
   * Used for Meter and Timer. Count is tagged as a counter with value type Other; the rates carry
   * a rate dimension and value type Rate.
   */
  private val MeteredStatsSelector = new SimpleStatisticsSelector[Metered](
    defaultStats = Map[MetricStatistic, Metered => StatisticValue](
      Count -> ((m: Metered) => StatisticValue(m.getCount, Dimensions().withType(MType.Counter), Other)),
      M1Rate -> ((m: Metered) => StatisticValue(m.getOneMinuteRate, Dimensions("rate" -> "m1_rate"), Rate))
    ),
    optionalStats = Map(
      M5Rate -> ((m: Metered) => StatisticValue(m.getFiveMinuteRate, Dimensions("rate" -> "m5_rate"), Rate)),
      M15Rate -> ((m: Metered) => StatisticValue(m.getFifteenMinuteRate, Dimensions("rate" -> "m15_rate"), Rate)),
      MeanRate -> ((m: Metered) => StatisticValue(m.getMeanRate, Dimensions().withType(MType.Rate).withStat(BasicStatistic.Mean), Rate))
    )
  )

  /**
   * There are no optional entries, so a Sumo metric that does not list Count reports nothing from
   * this selector.
   */
  private val CountingStatsSelector = new SimpleStatisticsSelector[Metric with Counting](
    defaultStats = Map(
      Count -> ((c: Metric with Counting) => StatisticValue(c.getCount, Dimensions().withType(MType.Counter), Other))
    ))

  /**
   * The extractors are written with two arguments, and tupled makes them take the pair built by
   * the transformer. Max and Min are converted to Double. A percentile is tagged by its fraction,
   * for example 0.95.
   */
  private val SnapshotStatsSelector = new StatisticsSelector[Metric with Sampling, (Snapshot, ValueType)](
    defaultStats = Map[MetricStatistic, (Snapshot, ValueType) => StatisticValue](
      Max -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getMax.toDouble, Dimensions().withType(MType.Count).withStat(BasicStatistic.Max), valueType)),
      Mean -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getMean, Dimensions().withType(MType.Count).withStat(BasicStatistic.Mean), valueType)),
      Min -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getMin.toDouble, Dimensions().withType(MType.Count).withStat(BasicStatistic.Min), valueType)),
      Stddev -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getStdDev, Dimensions().withType(MType.Count).withStat(BasicStatistic.Std), valueType)),
      Pct50 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getMedian, Dimensions().withType(MType.Count).withPercentile(0.5), valueType)),
      Pct75 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.get75thPercentile(), Dimensions().withType(MType.Count).withPercentile(0.75), valueType)),
      Pct95 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.get95thPercentile(), Dimensions().withType(MType.Count).withPercentile(0.95), valueType)),
      Pct99 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.get99thPercentile(), Dimensions().withType(MType.Count).withPercentile(0.99), valueType)))
      .mapValues(f => f.tupled),
    optionalStats = Map[MetricStatistic, (Snapshot, ValueType) => StatisticValue](
      Pct01 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getValue(0.01), Dimensions().withType(MType.Count).withPercentile(0.01), valueType)),
      Pct05 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getValue(0.05), Dimensions().withType(MType.Count).withPercentile(0.05), valueType)),
      Pct25 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.getValue(0.25), Dimensions().withType(MType.Count).withPercentile(0.25), valueType)),
      Pct98 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.get98thPercentile(), Dimensions().withType(MType.Count).withPercentile(0.98), valueType)),
      Pct999 -> ((s: Snapshot, valueType: ValueType) => StatisticValue(s.get999thPercentile(), Dimensions().withType(MType.Count).withPercentile(0.999), valueType))).mapValues(f => f.tupled)
  )

  private val GaugeStatsSelector = new SimpleStatisticsSelector[Gauge[_]](
    defaultStats = Map(
      GaugeValue -> ((g: Gauge[_]) => {
        // booleans report as 1/0, anything non-numeric as null
        val extractedValue: Number = g.getValue match {
          case n: Number => n
          case b: Boolean => if (b) 1 else 0
          // An Option holding a Number is unwrapped; None and Options holding anything else fall
          // to null.
          case Some(n: Number) => n
          case _ => null
        }
        StatisticValue(extractedValue, Dimensions(), Other)
      })
    ))

  /**
   * A metric that is none of these five kinds throws a MatchError. The merged maps do not share
   * keys: Count appears only once per case, and the snapshot uses Mean, not MeanRate. Histogram
   * snapshot values get type Other, while Timer snapshot values get Duration.
   */
  def statisticsToReport(metric: Metric): Map[MetricStatistic, StatisticValue] = {
    metric match {
      case m: Meter => MeteredStatsSelector.statisticsToReport(m)
      case c: Counter => CountingStatsSelector.statisticsToReport(c)
      case h: Histogram => CountingStatsSelector.statisticsToReport(h) ++ SnapshotStatsSelector.statisticsToReport(h, (h: Metric with Sampling) => ((h.getSnapshot, Other)))
      case t: Timer => MeteredStatsSelector.statisticsToReport(t) ++ SnapshotStatsSelector.statisticsToReport(t, (t: Metric with Sampling) => ((t.getSnapshot, Duration)))
      case g: Gauge[_] => GaugeStatsSelector.statisticsToReport(g)
    }
  }

}

/**
 * value is null for a gauge whose value is not numeric.
 */
case class StatisticValue(value: Number, addedDimensions: Dimensions, valueType: ValueType)
