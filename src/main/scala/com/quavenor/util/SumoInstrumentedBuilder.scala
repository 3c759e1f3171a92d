package com.quavenor.util

import com.codahale.metrics.MetricRegistry
import nl.grons.metrics4.scala.BaseBuilder

/**
 * Gives the mixer a metrics builder named after its class, over the registry it provides.
 */
trait SumoInstrumentedBuilder extends BaseBuilder {
  def metricRegistry: MetricRegistry

  lazy val metrics: SumoMetricsBuilder with CarbonMetrics = new SumoMetricsBuilder(metricBaseName, metricRegistry) with CarbonMetrics
}
