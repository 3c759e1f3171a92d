/*
 * Tests the Metrics trait, which records timers, meters, counters, histograms and gauges in the
 * global Yammer Metrics registry under the instrumented class. Each metric is stored under its
 * name plus a type suffix. For organization 255 the same value is also stored under a second name
 * carrying the organization id, while organization -1 only gets the global name. It also tests
 * MetricsReporter, which logs one line per registered metric and is started and stopped through
 * configuration.
 */
package com.quavenor.util.scala

import java.util.concurrent.TimeUnit

import com.quavenor.util.configuration.{InMemoryModuleConfigurationFactory, ModuleConfigurationHolder}
import com.yammer.metrics.core.{CounterMetric, GaugeMetric, HistogramMetric, MeterMetric, MetricName, TimerMetric}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * The organization id given here decides whether, and under which name, a second per-organization
 * metric is recorded.
 */
class Instrumentee(org: Long) extends Metrics {
  override def organizationId: Long = org
}

class MetricsTest {
  /**
   * Looks a metric up by the Instrumentee class and its full name, then casts it to the type the
   * caller asks for.
   */
  private def metric[M](name: String): M =
    com.yammer.metrics.Metrics.allMetrics().get(new MetricName(classOf[Instrumentee], name)).asInstanceOf[M]

  @Test def recordsIntoYammerMetricsGloballyAndPerOrganization(): Unit = {
    val org = new Instrumentee(255)
    assertEquals(3, org.time("query") { 1 + 2 })
    org.meter("events", "requests", TimeUnit.SECONDS, 5)
    // The first call adds 5 and the call without a count adds 1, so both meters show 6.
    org.meter("events", "requests", TimeUnit.SECONDS)
    org.counter("items", 3)
    org.histogram("sizes")(10)
    org.gauge("level") { 42 }
    new Instrumentee(-1).counter("items", 4)

    assertEquals(1, metric[TimerMetric]("query-Timer").count)
    // The per-organization name puts '#' and the id, written as 16 upper-case hex digits, between
    // the name and the suffix: 255 becomes 00000000000000FF.
    assertEquals(1, metric[TimerMetric]("query#00000000000000FF-Timer").count)
    assertEquals(6, metric[MeterMetric]("events-Meter").count)
    assertEquals(6, metric[MeterMetric]("events#00000000000000FF-Meter").count)
    // The global counter holds 3 from organization 255 plus 4 from organization -1, which makes 7.
    // The per-organization counter holds only 3, because -1 records nothing per organization.
    assertEquals(7, metric[CounterMetric]("items-Counter").count)
    assertEquals(3, metric[CounterMetric]("items#00000000000000FF-Counter").count)
    assertEquals(10.0, metric[HistogramMetric]("sizes-Histogram").max)
    assertEquals(42, metric[GaugeMetric[Int]]("level#00000000000000FF-Gauge").value)
    org.timeWithTimer("timed") { "ignored" }
    assertEquals(1, metric[TimerMetric]("timed-Timer").count, "the returned timer is the global one, counted once")
    assertEquals(1, metric[TimerMetric]("timed#00000000000000FF-Timer").count)
    assertEquals("tag", org.stopWatch("tag").getTag)
  }

  @Test def reporterLogsOneLinePerMetric(): Unit = {
    new Instrumentee(-1).counter("reported", 2)
    new Instrumentee(-1).gauge("reportedGauge") { "up" }
    var lines = List.empty[String]
    // Overrides info to capture each formatted line instead of logging it.
    new MetricsReporter() {
      override def info(msg: String, params: Any*): Unit = lines :+= msg
    }.run()
    // The registry is global, so this counts the metrics from every test run so far in this JVM,
    // not just the two registered here.
    assertEquals(com.yammer.metrics.Metrics.allMetrics().size, lines.size)
    // Each line is the full class name, '.', the metric name with its suffix, two spaces, then
    // key=value.
    assertTrue(lines.contains("com.quavenor.util.scala.Instrumentee.reported-Counter  count=2"), lines.toString)
    assertTrue(lines.contains("com.quavenor.util.scala.Instrumentee.reportedGauge-Gauge  gauge=up"), lines.toString)
  }

  @Test def reporterStartsFromConfigurationAndStopsForGood(): Unit = {
    val config = new InMemoryModuleConfigurationFactory
    config.setProperty("metrics.reporter.period.seconds", "1")
    ModuleConfigurationHolder.setFactory(config)
    // Period is read from metrics.reporter.period.seconds through the factory installed on
    // ModuleConfigurationHolder.
    assertEquals(1, MetricsReporter.Period)
    MetricsReporter.startReporter
    MetricsReporter.stopReporter
    // After stopReporter, another start throws IllegalStateException, so the reporter cannot be
    // restarted.
    assertThrows(classOf[IllegalStateException], () => MetricsReporter.startReporter)
  }
}
