/*
 * Checks the metrics layer. An Instrumented class registers gauges, push gauges, counters, meters,
 * histograms and timers in the shared Metrics registry, under its class-name prefix plus any
 * dimensions. Other cases cover which statistics are reported per metric (static properties or
 * dynamic properties from the global configuration instance), a reporter that logs one line per
 * metric, carbon naming, millisecond snapshots, JMX exposure, and a clock driven by a manual time
 * source. The registry and the configuration instance are process-wide, so metric names and
 * property keys are kept apart.
 */
package com.quavenor.util.metrics

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

import com.codahale.metrics.{Gauge, MetricRegistry, UniformReservoir, UniformSnapshot}
import com.netflix.config.ConfigurationManager
import com.quavenor.util.log.LoggingMetrics
import com.quavenor.util.metrics.carbon.{CarbonDimensions, CarbonMetricsAdapter, Dimensions, Percentile}
import com.quavenor.util.time.ManuallyMovingTimeSource
import com.quavenor.util.{MetricStatisticsAccessor, MetricsReporter, SumoMetricsBuilder, TimeSourceCodahaleClock}
import javax.management.ObjectName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration.FiniteDuration

class Instrumentee extends Instrumented

class MetricsJobsTest {
  /**
   * The global registry shared by every Instrumented class and by LoggingMetrics.
   */
  private val registry = Metrics.metricRegistry
  /**
   * Metrics created through Instrumentee are registered under its full class name followed by a
   * dot.
   */
  private val prefix = classOf[Instrumentee].getName + "."
  private def gaugeValue(name: String): Any = registry.getGauges.get(prefix + name).getValue

  @Test def dimensionedMetricsThroughAnInstrumentedClass(): Unit = {
    val metrics = new Instrumentee().metrics
    metrics.gauge("level") { 42 }
    assertEquals(42, gaugeValue("level"))
    val pushed = metrics.pushGauge("pushed", 1)
    pushed.push(5)
    // push updates both the handle's value and the value read from the registry.
    assertEquals((5, 5), (pushed.value, gaugeValue("pushed")))
    // Assigning value directly has the same effect as push.
    pushed.value = 6
    assertEquals(6, gaugeValue("pushed"))
    val withTimeout = metrics.pushGaugeWithTimeout("pushedWithTimeout", 0, FiniteDuration(1, TimeUnit.MINUTES))
    withTimeout.push(3)
    assertEquals((3, 3), (withTimeout.value, gaugeValue("pushedWithTimeout")))
    val cached = metrics.cachedPushGauge[Int]("cachedPush", FiniteDuration(1, TimeUnit.MINUTES))
    cached.push(7)
    // The cached push gauge reports an Option, here Some(7) after the push.
    assertEquals(Some(7), gaugeValue("cachedPush"))

    // Dimensions become part of the registered name ("items host=a"), so the same name and
    // dimensions reuse one counter (2 + 1 = 3), while host=b gets its own counter.
    metrics.counter("items", CarbonDimensions("host" -> "a")).inc(2)
    metrics.counter("items", CarbonDimensions("host" -> "a")).inc()
    metrics.counter("items", CarbonDimensions("host" -> "b")).inc()
    val counter = registry.getCounters.get(prefix + "items host=a")
    assertEquals(3L, counter.getCount)
    val dimensions = SumoMetricsBuilder.toSumoMetric(counter).get.carbonDimensions
    // The reported dimensions hold the metric name, the short class name and the host.
    assertEquals(Seq(Some("items"), Some("Instrumentee"), Some("a")), Seq("metric", "className", "host").map(dimensions.getDimension))
    assertEquals(1L, registry.getCounters.get(prefix + "items host=b").getCount)

    metrics.histogram("sizes") += 10
    metrics.meter("events", CarbonDimensions("kind" -> "x")).mark(4)
    metrics.timer("work").time(Thread.sleep(1))
    assertEquals(10L, registry.getHistograms.get(prefix + "sizes").getSnapshot.getMax)
    assertEquals(4L, registry.getMeters.get(prefix + "events kind=x").getCount)
    assertEquals(1L, registry.getTimers.get(prefix + "work").getCount)
    // "sizes" is already registered as a histogram, so asking for a meter under that name throws.
    assertThrows(classOf[IllegalArgumentException], () => metrics.meter("sizes"))

    // A fresh instance removes every metric whose name contains "pushed", including
    // pushedWithTimeout, because the names are shared across instances.
    new Instrumentee().unregisterMetricsContaining("pushed")
    assertFalse(registry.getNames.asScala.exists(_.contains("pushed")))
    LoggingMetrics.metrics.counter("logged").inc()
    // LoggingMetrics registers in the same global registry under its own class name.
    assertTrue(registry.getCounters.asScala.exists { case (name, c) => name.contains("LoggingMetrics") && c.getCount == 1 })
  }

  @Test def statisticsFollowReportingProperties(): Unit = {
    val meter = new MetricRegistry().meter("plain")
    // A plain registry meter reports Count and M1Rate by default.
    assertEquals(Set(MetricStatistic.Count, MetricStatistic.M1Rate), MetricStatisticsAccessor.statisticsToReport(meter).keySet)
    val builder = new SumoMetricsBuilder(nl.grons.metrics4.scala.MetricName("stats"), new MetricRegistry,
      StaticReportingProperties(customStatisticsToReport = Some(Set(MetricStatistic.Count, MetricStatistic.M5Rate))))
    builder.meter("m").mark()
    val sumoMeter = builder.registry.getMeters.get("stats.m")
    assertEquals(Set(MetricStatistic.Count, MetricStatistic.M5Rate), MetricStatisticsAccessor.statisticsToReport(sumoMeter).keySet)
    assertEquals(1L, MetricStatisticsAccessor.statisticsToReport(sumoMeter)(MetricStatistic.Count).value)
    builder.timer("t", new UniformReservoir, Dimensions("k" -> "v"))
    // registryMetricName gives the registry key for a name with its dimensions.
    val sumoTimer = builder.registry.getTimers.get(builder.registryMetricName("t", Dimensions("k" -> "v")))
    assertEquals(Set(MetricStatistic.Count, MetricStatistic.M5Rate), SumoMetricsBuilder.toSumoMetric(sumoTimer).get.reportingProperties.statisticsToReport)
    assertEquals(Some("v"), SumoMetricsBuilder.toSumoMetric(sumoTimer).get.carbonDimensions.getDimension("k"), "identifying dimensions are reported")
    val flag: Gauge[Boolean] = new Gauge[Boolean] { def getValue: Boolean = true }
    // A true Boolean gauge is reported as 1, while a non-numeric String gauge gives a null value.
    assertEquals(1, MetricStatisticsAccessor.statisticsToReport(flag)(MetricStatistic.GaugeValue).value)
    val text: Gauge[String] = new Gauge[String] { def getValue: String = "n/a" }
    assertNull(MetricStatisticsAccessor.statisticsToReport(text)(MetricStatistic.GaugeValue).value)
  }

  @Test def reportingPropertiesFromClusterClassAndMetric(): Unit = {
    val config = ConfigurationManager.getConfigInstance
    // Each key joins a reporting property name with the scope it applies to, such as a class on a
    // cluster, a class and metric pair, or a class and host pair.
    config.setProperty("metrics.reporting.metricsEnabled.core.cluster.local.className.Reported", "false")
    config.setProperty("metrics.reporting.statisticsToReport.core.className.Reported.metric.latency", "count, p99")
    config.setProperty("metrics.reporting.loggingEnabled.core.className.Reported.host.a", "true")
    // Clears cached lookups so the properties just set are read.
    DynamicReportingProperties.resetCaches()
    val factory = DynamicReportingPropertiesFactory()
    val latency = factory(CarbonDimensions("className" -> "Reported", "metric" -> "latency", "host" -> "a"))
    assertFalse(latency.metricsEnabled)
    assertTrue(latency.loggingEnabled)
    // "count, p99" is parsed, spaces included, into Count and Pct99.
    assertEquals(Set(MetricStatistic.Count, MetricStatistic.Pct99), latency.statisticsToReport)
    // With no matching keys, metrics stay enabled, logging stays off, and the statistics come from
    // the static defaults; the passed static properties supply the interval of 5.
    val other = factory(CarbonDimensions("className" -> "Other", "metric" -> "latency"), StaticReportingProperties(reportingInterval = Some(5)))
    assertTrue(other.metricsEnabled)
    assertFalse(other.loggingEnabled)
    assertEquals(Some(5L), other.reportingInterval)
    assertEquals(StaticReportingProperties().statisticsToReport, other.statisticsToReport)

    val foo = nl.grons.metrics4.scala.MetricName("a.b.Foo")
    // fullClassName is included by default; turning the property off leaves only metric and the
    // short className "Foo".
    assertEquals(Some("a.b.Foo"), SumoMetricsBuilder.defaultIdentifyingDimensions(foo, "m").get("fullClassName"))
    config.setProperty("sumo.metrics.builder.fullclassname.enabled", "false")
    assertEquals(Dimensions("metric" -> "m", "className" -> "Foo"), SumoMetricsBuilder.defaultIdentifyingDimensions(foo, "m"))
  }

  @Test def reporterLogsOneLinePerMetric(): Unit = {
    val metrics = new MetricRegistry
    metrics.counter("count").inc(3)
    metrics.meter("meter").mark()
    metrics.histogram("histogram").update(5)
    metrics.timer("timer").update(2, TimeUnit.MILLISECONDS)
    metrics.register("gauge", new Gauge[String] { def getValue: String = "up" })
    var lines = List.empty[String]
    // The filter accepts every metric, so each of the five produces exactly one info line.
    new MetricsReporter(metrics, _ => true) {
      override def info(msg: String, params: Any*): Unit = lines :+= msg
    }.run()
    assertEquals(5, lines.size)
    assertTrue(lines.exists(_.startsWith("count count=3")), lines.toString)
    assertTrue(lines.exists(_.startsWith("gauge")), lines.toString)
    lines = Nil
    // A filter that rejects everything produces no lines.
    new MetricsReporter(metrics, _ => false) {
      override def info(msg: String, params: Any*): Unit = lines :+= msg
    }.run()
    assertEquals(Nil, lines)
  }

  @Test def carbonNamesSnapshotsJmxAndClock(): Unit = {
    val id = CarbonMetricsAdapter.identifier("my name", Dimensions("b" -> "2", "a" -> "1"))
    // The space in the name becomes an underscore, and the dimensions are sorted by key.
    assertEquals("my_name a=1,b=2", id.string())
    assertEquals("my_name", CarbonMetricsAdapter.name(id))
    // A percentile of 0.99 gives the stat p99, and 0.9999 gives p9999.
    assertEquals(Dimensions("mtype" -> "count", "stat" -> "p99"), Dimensions().withType(carbon.MType.Count).withPercentile(0.99))
    assertEquals("p9999", Percentile(0.9999).toString)
    // A dimension value that contains a space is rejected when it is rendered.
    assertThrows(classOf[IllegalArgumentException], () => Dimensions("a" -> "with space").mkString())

    // Nanoseconds become milliseconds: min and max are cut to 1 and 4, while the mean (1999999 +
    // 4000000) / 2 ns keeps its fraction, 2.9999995 ms.
    val snapshot = TimeUnitSnapshot.toMillisSnapshot(new UniformSnapshot(Array(1999999L, 4000000L)))
    assertEquals((1L, 4L), (snapshot.getMin, snapshot.getMax))
    assertEquals(2.9999995, snapshot.getMean, 0.000001)

    registry.counter("jmx-visible").inc()
    // The JMX reporter exposes the counter under the metrics domain, with type counters.
    val reporter = Metrics.createJmxReporter()
    reporter.start()
    try assertTrue(ManagementFactory.getPlatformMBeanServer.isRegistered(new ObjectName("metrics:name=jmx-visible,type=counters")))
    finally reporter.stop()

    val clock = new TimeSourceCodahaleClock
    val manual = new ManuallyMovingTimeSource
    manual.setTime(3)
    clock.overrideTimeSource(manual)
    // A manual time of 3 ms reads as a tick of 3,000,000 ns.
    assertEquals(3000000L, clock.getTick)
    val clocked = new SumoMetricsBuilder(nl.grons.metrics4.scala.MetricName("clocked"), new MetricRegistry, clock = clock)
    // Time moves 5 ms inside the timed block, so the timer's max is 5,000,000 ns.
    clocked.timer("t").time(manual.advance(5))
    clocked.meter("m").mark(10)
    manual.advance(10000)
    assertEquals(5000000L, clocked.registry.getTimers.get("clocked.t").getSnapshot.getMax)
    // The meter is created at 5 ms and read 10,000 ms later, so 10 marks give a mean of about 1
    // per second.
    assertEquals(1.0, clocked.registry.getMeters.get("clocked.m").getMeanRate, 0.01)
  }
}
