/*
 * Test helpers over the shared Metrics registry: clear every metric, or fetch the meters that pass
 * a filter and whose names contain a substring.
 */
package com.quavenor.util.metrics

import com.codahale.metrics.{Meter, MetricFilter}

import scala.jdk.CollectionConverters._

object MetricsTestUtil {
  def removeAllMetrics(): Unit = {
    Metrics.metricRegistry.removeMatching(MetricFilter.ALL)
  }

  def getRelatedMeters(metricFilter: MetricFilter, keyFilter: String): Map[String, Meter] = {
    Metrics.metricRegistry
      .getMeters(metricFilter)
      .asScala
      .filter(_._1.contains(keyFilter))
      .toMap
  }
}
