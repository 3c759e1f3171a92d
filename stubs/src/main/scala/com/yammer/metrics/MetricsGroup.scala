// Stand-in for the yammer metrics Scala API (Instrumented, MetricsGroup, Timer, Meter, Counter, Histogram),
// which is not published for Scala 2.12. Only the members this library calls; the metrics themselves live in
// the served Java metrics-core 2.0.0-BETA18 default registry, whose Metrics.new* calls get or create.
package com.yammer.metrics

import java.util.concurrent.TimeUnit

import com.yammer.metrics.core.{CounterMetric, GaugeMetric, HistogramMetric, MeterMetric, TimerMetric}

trait Instrumented {
  private lazy val metricsGroup = new MetricsGroup(getClass)

  def metrics: MetricsGroup = metricsGroup
}

class MetricsGroup(klass: Class[_]) {
  def timer(name: String): Timer = new Timer(Metrics.newTimer(klass, name))

  def meter(name: String, eventType: String, unit: TimeUnit): Meter = new Meter(Metrics.newMeter(klass, name, eventType, unit))

  def counter(name: String): Counter = new Counter(Metrics.newCounter(klass, name))

  def histogram(name: String, biased: Boolean): Histogram = new Histogram(Metrics.newHistogram(klass, name, biased))

  def gauge[T](name: String)(f: => T): GaugeMetric[T] = Metrics.newGauge(klass, name, new GaugeMetric[T] {
    def value(): T = f
  })
}

class Timer(metric: TimerMetric) {
  def time[A](f: => A): A = {
    val context = metric.time()
    try f finally context.stop()
  }
}

class Meter(metric: MeterMetric) {
  def mark(): Unit = metric.mark()

  def mark(n: Long): Unit = metric.mark(n)
}

class Counter(metric: CounterMetric) {
  def +=(delta: Long): Unit = metric.inc(delta)
}

class Histogram(metric: HistogramMetric) {
  def +=(value: Long): Unit = metric.update(value)
}
