/*
 * Named metric set that prints as its bare name, with core and debug presets.
 */
package com.quavenor.util.metrics

case class MetricSetName(name: String) {
  override def toString = name
}

object MetricSetName {
  val Core = new MetricSetName("core")
  val Debug = new MetricSetName("debug")
}
