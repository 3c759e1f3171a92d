package com.quavenor.util.metrics

import com.codahale.metrics.{Metric, MetricFilter}
import com.quavenor.util.metrics.carbon.BasicStatistic.BasicStatistic
import com.quavenor.util.metrics.carbon.MType.MType
import com.quavenor.util.SumoMetricsBuilder.{metricDimension, toSumoMetric}
import com.quavenor.util.SumoMetric

import scala.collection.compat.IterableOnce

package object carbon {

  object MType extends Enumeration {
    type MType = Value
    val Rate = Value("rate")
    val Count = Value("count")
    val Gauge = Value("gauge")
    val Counter = Value("counter")
    val Timestamp = Value("timestamp")
  }

  object BasicStatistic extends Enumeration {

    type BasicStatistic = Value
    val Min = Value("min")
    val Max = Value("max")
    val Mean = Value("mean")
    val Std = Value("std")

  }

  sealed trait Statistic

  case class ConstantStatistic(s: BasicStatistic) extends Statistic {
    override def toString: String = s.toString
  }

  case class Percentile(value: Double) extends Statistic {
    // Both bounds are exclusive, so 0.0 and 1.0 throw IllegalArgumentException.
    require(0.0 < value && value < 1.0)

    override def toString: String = Percentile.prettyPercentile(value)
  }

  object Percentile {
    // Well-known percentiles get fixed names, others are named after their decimal digits
    def prettyPercentile(value: Double): String = value match {
      case 0.5 => "p50"
      case 0.75 => "p75"
      case 0.95 => "p95"
      case 0.98 => "p98"
      case 0.99 => "p99"
      case 0.999 => "p999"
      // Fallback example: 0.9 becomes "p9" and 0.25 becomes "p25"; more than six digits, or a
      // scientific form such as "1.0E-4" for 0.0001, fails the regex and the raw string is
      // returned.
      case other =>
        // decimal digits after the leading 0 in decimal representation of 'other'
        val decimalRegex = "0*\\.([0-9]{1,6})$".r
        other.toString match {
          case decimalRegex(decimal) => s"p$decimal"
          case str => str
        }
    }
  }

  /**
    * This class represents a metric's dimensions. There's a special dimension "name" to keep the graphite metric name,
    * further denoted as "Graphite name", intact.
    *
    * Note that the expectation is that dimension names and values never contain spaces so that such representation
    * is possible:
    * {{{
    * graphite_metric_name dimension1=value1,...
    * }}}
    */
  case class Dimensions(map: Map[String, String] = Map.empty) {
    def mkString(sep: String = " "): String = {
      map.map {
        case (k, v) => {
          // A null key or value is accepted and rendered as "null".
          require(k == null || !(k contains " "), s"Invalid dimension name: '$k', spaces are not supported")
          require(v == null || !(v contains " "), s"Invalid dimension value: '$v', spaces are not supported")
          s"$k=$v"
        }
      }.toSeq.sorted.mkString(sep)
    }
    def isEmpty: Boolean = map.isEmpty
    def get(key: String): Option[String] = map.get(key)
    def ++(other: Dimensions): Dimensions = this ++ other.map
    def ++(other: IterableOnce[(String, String)]): Dimensions = Dimensions(map ++ other)
    def +(kv: (String, String)): Dimensions = Dimensions(map + kv)
    def contains(k: String): Boolean = map.contains(k)

    def withDimension(tag: String, value: String): Dimensions = this + (tag -> value)
    def withName(name: String): Dimensions = withDimension("name", name)
    private def withStat(representation: String): Dimensions = withDimension("stat", representation)
    def withStat(stat: Statistic): Dimensions = withStat(stat.toString)
    def withStat(stat: BasicStatistic): Dimensions = withStat(ConstantStatistic(stat))
    /**
     * The returned function builds a Percentile on each call, so an out-of-range value fails only
     * when the function is applied.
     */
    def withPercentile: (Double => Dimensions) = ((x: Double) => Percentile(x)) andThen withStat
    def withUnit(unit: String): Dimensions = withDimension("unit", unit)
    def withType(typ: MType): Dimensions = withDimension("mtype", typ.toString)

    def toSeq: Seq[(String, String)] = map.toSeq
  }

  object Dimensions {
    val empty: Dimensions = new Dimensions(Map.empty)
    /**
     * With no elements the shared empty instance is returned.
     */
    def apply(elems: (String, String)*) = if (elems.isEmpty) empty else new Dimensions(Map(elems: _*))
  }

  /**
    * [[CarbonDimensions]] wraps two instances of [[Dimensions]]:
    *
    * @param identifyingDimensions Identifying dimensions are whose that are sent as Carbon metric identifiers.  Changing one of identifying dimensions
    *                              makes that the old metric is not updated anymore hence an inactive graph is overlaid with newly updated graph (similar to a resubmission).
    *                              Unlike identifying metaTags, identifying dimensions are moved to the Carbon metric name
    *                              This field should not be used outside the carbon package!
    *                              Use `getDimension` and `getMetricDimensionValue` for external access
    *
    * @param metaTags              Use this place for dimensions that could change along the way (for instance branch, build_number) so we don't get
    *                              confusion when a graph abruptly ends and another graph begins even if they are indeed the same over time.  metaTags are comma-separated
    *                              appended to the Carbon metric name
    */
  case class CarbonDimensions(identifyingDimensions: Dimensions = Dimensions.empty,
                              metaTags: Dimensions = Dimensions.empty) {
    def this(elems: (String, String)*) = this(Dimensions(elems: _*), Dimensions.empty)

    def withName(name: String): CarbonDimensions = CarbonDimensions(identifyingDimensions.withName(name), metaTags)

    def ++(other: CarbonDimensions): CarbonDimensions = {
      // On duplicate keys the values from other replace these.
      CarbonDimensions(identifyingDimensions ++ other.identifyingDimensions, metaTags ++ other.metaTags)
    }
    def getMetricDimensionValue(): Option[String] = identifyingDimensions.map.get(metricDimension)
    /**
     * On a duplicate key the identifying dimension wins, because the right-hand side of ++
     * overrides.
     */
    def all: Seq[(String, String)] = (metaTags.map ++ identifyingDimensions.map).toSeq
    def getDimension(key: String): Option[String] = identifyingDimensions.get(key)
    def getMetaTag(key: String): Option[String] = metaTags.get(key)
  }

  object CarbonDimensions {
    def apply(elems: (String, String)*) = new CarbonDimensions(Dimensions(elems : _*), Dimensions.empty)
  }

  case class NoopFilter() extends MetricFilter {
    override def matches(name: String, metric: Metric): Boolean = true
  }

  case class CustomMetricFilter(sumoMetricFilter: SumoMetric => Boolean, nonSumoMetric: Boolean) extends MetricFilter {
    /**
     * Metrics that toSumoMetric cannot convert fall back to nonSumoMetric instead of going to
     * sumoMetricFilter.
     */
    override def matches(name: String, metric: Metric): Boolean = toSumoMetric(metric).map(sumoMetricFilter).getOrElse(nonSumoMetric)
  }

  object CarbonMetricsAdapter {
    // separates the metric name from its dimensions within an identifier
    val nameDimensionsSeparator = ' '
    def identifier(name: String, identifyingDimensions: Dimensions): MetricIdentifier = {
      val nameSanitized = name.replace(nameDimensionsSeparator, '_')
      val dimensionsString = identifyingDimensions.mkString(",")
      // With no identifying dimensions the identifier is just the sanitized name, with no trailing
      // separator.
      if (dimensionsString.nonEmpty) new MetricIdentifier(s"$nameSanitized$nameDimensionsSeparator$dimensionsString")
      else new MetricIdentifier(nameSanitized)
    }
    /**
     * Correct only because identifier puts no space in the name part and mkString rejects spaces
     * in dimensions, so the first space-separated token is the sanitized name: identifier("a b",
     * Dimensions("x" -> "1")) gives "a_b x=1", and name returns "a_b".
     */
    def name(id: MetricIdentifier): String = id.id.split(nameDimensionsSeparator)(0)
  }
}
