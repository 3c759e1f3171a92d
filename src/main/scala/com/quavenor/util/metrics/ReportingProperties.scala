/*
 * Supplies metrics-reporting settings: whether to log, whether to emit metrics, which statistics
 * to report and an optional reporting interval. The dynamic implementation reads each setting from
 * a keyed property looked up with its KeyedPropertyParams. When a property gives no value, it
 * falls back field by field to a defaults object, which is static unless another one is passed in.
 * The static implementation holds fixed values and takes its statistics set from a custom option
 * or a built-in default. The property objects live in the companion, so every dynamic instance
 * shares them and their caches.
 */
package com.quavenor.util.metrics

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.configuration.KeyedProperty.KeyedPropertyParams
import com.quavenor.util.configuration.KeyedProperty
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource

trait ReportingProperties {
  def loggingEnabled: Boolean
  def metricsEnabled: Boolean
  def statisticsToReport : Set[MetricStatistic.Value]
  /**
   * This is the only member with a default, so implementations that don't override it return None.
   */
  def reportingInterval : Option[Long] = None
}

case class DynamicReportingProperties(keyedPropertyParams: KeyedPropertyParams, defaults: ReportingProperties = StaticReportingProperties())
extends ReportingProperties with DynamicProperties with TimeSource with Logging {
  import com.quavenor.util.metrics.DynamicReportingProperties._

  override def loggingEnabled: Boolean = {
    loggingEnabledProp.get(keyedPropertyParams).getOrElse(defaults.loggingEnabled)
  }

  override def metricsEnabled: Boolean = {
    metricsEnabledProp.get(keyedPropertyParams).getOrElse(defaults.metricsEnabled)
  }

  override def statisticsToReport: Set[MetricStatistic.MetricStatistic] = {
    statisticsToReportProp.get(keyedPropertyParams).getOrElse(defaults.statisticsToReport)
  }

  override def reportingInterval: Option[Long] = {
    // Uses orElse because both sides are Options, so the result stays None when neither the
    // property nor the defaults gives an interval.
    reportingIntervalProp.get(keyedPropertyParams).orElse(defaults.reportingInterval)
  }
}

object DynamicReportingProperties {
  val loggingEnabledProp = KeyedProperty.withNoDefault[Boolean]("metrics.reporting.loggingEnabled")(KeyedProperty.BooleanCodec)

  val metricsEnabledProp = KeyedProperty.withNoDefault[Boolean]("metrics.reporting.metricsEnabled")(KeyedProperty.BooleanCodec)

  /**
   * Converts each statistic to and from its enumeration name, for example Pct99 and "p99". An
   * unknown string makes withName throw NoSuchElementException. The object is implicit because
   * statisticsToReportProp below passes no explicit codec.
   */
  implicit object MetricStatisticCodec extends KeyedProperty.BaseCodec[MetricStatistic.MetricStatistic] {
    override def serialize(value: MetricStatistic.MetricStatistic): String = value.toString

    override def deserialize(str: String): MetricStatistic.MetricStatistic = MetricStatistic.withName(str)
  }

  val statisticsToReportProp = KeyedProperty.withNoDefault[Set[MetricStatistic.MetricStatistic]]("metrics.reporting.statisticsToReport")

  val reportingIntervalProp = KeyedProperty.withNoDefault[Long]("metrics.reporting.reportingInterval")(KeyedProperty.LongCodec)

  /**
   * Clears the cache of each of the four shared properties, affecting all
   * DynamicReportingProperties instances at once.
   */
  def resetCaches() : Unit = {
    loggingEnabledProp.resetCache()
    metricsEnabledProp.resetCache()
    statisticsToReportProp.resetCache()
    reportingIntervalProp.resetCache()
  }
}

/**
 * With no arguments it has logging off, metrics on, no reporting interval and the default
 * statistics set.
 */
case class StaticReportingProperties(override val loggingEnabled: Boolean = false, override val metricsEnabled: Boolean = true,
                                     customStatisticsToReport: Option[Set[MetricStatistic.MetricStatistic]] = None,
                                     override val reportingInterval : Option[Long] = None)
extends ReportingProperties {
  /**
   * None selects the default set, while Some(Set()) is kept as an empty set rather than replaced.
   */
  override val statisticsToReport = StatisticsToReport.customOrDefaults(customStatisticsToReport)
}

/**
 * The string given to each Value is the name that MetricStatisticCodec reads and writes.
 */
object MetricStatistic extends Enumeration {
  type MetricStatistic = Value

  // Rate metrics
  val M1Rate = Value("m1_rate")
  val M5Rate = Value("m5_rate")
  val M15Rate = Value("m15_rate")
  val MeanRate = Value("mean_rate")

  val Count = Value("count")

  // Duration metrics
  val Max = Value("max")
  val Mean = Value("mean")
  val Min = Value("min")
  val Stddev = Value("stddev")
  val Pct01 = Value("p01")
  val Pct05 = Value("p05")
  val Pct25 = Value("p25")
  val Pct50 = Value("p50")
  val Pct75 = Value("p75")
  val Pct95 = Value("p95")
  val Pct98 = Value("p98")
  val Pct99 = Value("p99")
  val Pct999 = Value("p999")

  // Other things that can be reported.
  val GaugeValue = Value("gauge")
}

object ValueType extends Enumeration {
  type ValueType = Value

  val Rate = Value("rate")
  val Duration = Value("duration")
  val Other = Value("other")
}

object StatisticsToReport {
  /**
   * Covers the 1-minute rate, count, max, mean, min, the 50th, 75th, 95th and 99th percentiles,
   * and gauge values. It leaves out the other rates, stddev and the remaining percentiles.
   */
  private val Default : Set[MetricStatistic.Value] =
    Set(MetricStatistic.M1Rate,
      MetricStatistic.Count,
      MetricStatistic.Max,
      MetricStatistic.Mean,
      MetricStatistic.Min,
      MetricStatistic.Pct50,
      MetricStatistic.Pct75,
      MetricStatistic.Pct95,
      MetricStatistic.Pct99,
      MetricStatistic.GaugeValue)

  def customOrDefaults(custom: Option[Set[MetricStatistic.Value]]) : Set[MetricStatistic.Value] = {
    custom getOrElse Default
  }
}
