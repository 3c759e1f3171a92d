/*
 * Builds reporting properties from Carbon dimensions, layered over defaults that are static unless
 * another set is passed.
 */
package com.quavenor.util.metrics

import com.quavenor.util.metrics.carbon.CarbonDimensions

trait ReportingPropertiesFactory {
  def apply(
    carbonDimensions: CarbonDimensions,
    defaults: ReportingProperties = new StaticReportingProperties()): ReportingProperties
}
