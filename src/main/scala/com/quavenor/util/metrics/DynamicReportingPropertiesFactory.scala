package com.quavenor.util.metrics

import com.quavenor.util.SumoMetricsBuilder
import com.quavenor.util.configuration.KeyedProperty
import com.quavenor.util.metrics.carbon.CarbonDimensions

/**
 * Creates configurations (DynamicReportingProperties instances) based on dimensions that should be included in
 * the Carbon key.
 *
 * Each identifying dimension yields a key of the form metricSet.className.X.dimension.value; these are followed by
 * more general keys built from the metric set, cluster, class name and metric name. A key is only used when all of
 * its parts are present.
 */
case class DynamicReportingPropertiesFactory(metricSet: MetricSetName = MetricSetName.Core,
                                             prioritizedDimensions: List[String] = List())
  extends ReportingPropertiesFactory {

  def apply(carbonDimensions: CarbonDimensions,
            defaults: ReportingProperties = new StaticReportingProperties()): DynamicReportingProperties = {
    new DynamicReportingProperties(constructKeyedPropertyParams(carbonDimensions), defaults)
  }

  private def constructKeyedPropertyParams(carbonDimensions: CarbonDimensions): KeyedProperty.KeyedPropertyParams = {
    val allDimensions = carbonDimensions.identifyingDimensions
    val metricSetName = Some(metricSet.name)
    // With no class name dimension every candidate key contains a None, so the params end up
    // empty.
    val classNameOpt = allDimensions.get(SumoMetricsBuilder.classNameDimension).map(cls => s"className.${cls}")
    val metricNameOpt = allDimensions.get(SumoMetricsBuilder.metricDimension).map(metric => s"metric.${metric}")
    // A missing cluster removes only the two cluster keys; the class-only keys still apply.
    val clusterName = Environment.currentCluster map (cluster => s"cluster.$cluster")

    // Prioritized names keep their list order and are skipped when absent. The remaining
    // dimensions follow in the map's own iteration order.
    val prioritizedKeys = prioritizedDimensions.filter(allDimensions.map.contains)
    val unprioritizedKeys = allDimensions.map.filterNot { case (key, _) => prioritizedKeys.contains(key) }.keys
    // Class name and metric are excluded here because they already appear as the className and
    // metric parts.
    val allDimensionKeysSorted = (prioritizedKeys ++ unprioritizedKeys)
    .filterNot(s => s == SumoMetricsBuilder.classNameDimension || s == SumoMetricsBuilder.metricDimension)

    // Four general rules:
    // 1. always put dimensions at the end, every dimension will be considered in the key
    val keysOfAllDimensions = allDimensionKeysSorted.map { key =>
      // A None value removes this key in the filter below.
      val value = carbonDimensions.getDimension(key)
      Seq(metricSetName, classNameOpt, Some(key), value)
    }
    // 2. always put clusterName in the second position if there is one
    // 3. always put class name in front of metric name if there is one
    // 4. starting from the end of the key, remove one element each time, except rule #1 and #2, cluster name should
    //    never be far away from class name unless class name is gone
    val keysOfExistingDimensions = keysOfAllDimensions ++ Seq(
      Seq(metricSetName, clusterName, classNameOpt, metricNameOpt),
      Seq(metricSetName, clusterName, classNameOpt),
      Seq(metricSetName, classNameOpt, metricNameOpt),
      Seq(metricSetName, classNameOpt))

    // Keys come out most specific first. For example, set s, cluster c1, class Foo and metric bar
    // give s.cluster.c1.className.Foo.metric.bar, then s.cluster.c1.className.Foo,
    // s.className.Foo.metric.bar and s.className.Foo.
    KeyedProperty.KeyedPropertyParams(
      keysOfExistingDimensions
      // drop every sequence that contains a None
      .filter(_.forall(!_.isEmpty))
      // now all elements are Some()
      .map(_.flatten.mkString(".")))

  }
}
