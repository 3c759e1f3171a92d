package com.quavenor.util.metrics

import com.codahale.metrics.jmx.JmxReporter
import com.codahale.metrics.{MetricFilter, MetricRegistry}
import com.quavenor.util.SumoInstrumentedBuilder
import com.quavenor.util.log.Logging

object Metrics extends Logging {
  val metricRegistry = new MetricRegistry
  
  def createJmxReporter() = {
    info(s"starting jmx reporter")
    // The reporter comes back unstarted, so the caller must call start() before metrics appear
    // over JMX.
    JmxReporter.forRegistry(metricRegistry).build()
  }
}

trait DefaultMetricRegistry {
  /**
   * Every mixer shares one process-wide registry, so metric names must be unique across all of
   * them.
   */
  val metricRegistry = Metrics.metricRegistry

}

/**
 * Instrumented trait that can be overridden with custom metric registry.
 */
trait Instrumented extends SumoInstrumentedBuilder with DefaultMetricRegistry {

  /**
   * Remove all metrics from MetricRegistry (public API) whose name contained a provided string
   * @param names The strings to match against.
   */
  def unregisterMetricsContaining(names: String*) = names.foreach(name => metrics.registry.removeMatching(MetricFilter.contains(name)))
}
