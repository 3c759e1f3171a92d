/*
 * Wraps Codahale metric types so each carries reporting properties and carbon dimensions, and
 * registers them in a MetricRegistry behind the scala-grounds wrapper types. SumoMetricsBuilder
 * and its CarbonMetrics extension take a name and, optionally, dimensions and reporting
 * properties. The companion object works out the default identifying dimensions and the registry
 * key. buildSumoMetric lets reportingPropertiesFactory settle the final properties, and
 * getOrAddMetric returns an existing entry of the right type or registers the new one, wrapping it
 * for the caller. Calls with the same name and identifying dimensions share one registered metric,
 * and reservoir choice and the fullClassName dimension follow dynamic properties read at each
 * build.
 */
package com.quavenor.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import com.codahale.metrics.{CachedGauge, SlidingTimeWindowArrayReservoir, _}
import com.netflix.config.scala.{DynamicBooleanProperty, DynamicIntProperty, DynamicProperties}
import com.quavenor.util.metrics._
import com.quavenor.util.metrics.carbon._
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource
import nl.grons.metrics4.scala.{MetricName, PushGauge, PushGaugeWithTimeout}
import nl.grons.metrics4.scala.{Counter => GCounter, Gauge => GGauge, Histogram => GHistogram, Meter => GMeter, Timer => GTimer}

import _root_.scala.concurrent.duration.{FiniteDuration, _}
import _root_.scala.reflect.ClassTag

/**
 * Marks a metric as carrying reporting properties and carbon dimensions; toSumoMetric in the
 * companion uses this trait to tell these metrics apart from plain Codahale metrics in the
 * registry.
 */
trait SumoMetric extends Metric {
  /**
   * When built through the builder, this is the base dimensions joined with the default
   * identifying dimensions and, for the CarbonMetrics overloads, the caller's dimensions.
   */
  def carbonDimensions: CarbonDimensions

  // a metric is carbon native when it carries its own identifying dimensions
  def isCarbonNative: Boolean = carbonDimensions.identifyingDimensions.map.nonEmpty

  /**
   * When built through the builder, this holds what reportingPropertiesFactory returned for the
   * caller's defaults and the dimensions, not the raw defaults passed in.
   */
  def reportingProperties: ReportingProperties
}

/**
 * The by-name f is evaluated afresh on every getValue call, so the value is computed at read time
 * and nothing is stored between reads.
 */
class SumoGauge[T](f: => T,
                   override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                   override val carbonDimensions: CarbonDimensions = CarbonDimensions()) extends com.codahale.metrics.Gauge[T] with SumoMetric {
  override def getValue(): T = f
}

/**
 * Settable gauge seeded with startValue; unlike the two timeout variants below, its value is never
 * dropped or cached.
 */
class SumoPushGauge[T](startValue: T,
                       override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                       override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends DefaultSettableGauge[T](startValue) with SumoMetric

/**
 * Reads go through Codahale's CachedGauge, which calls loadValue at most once per timeout, so
 * readers may not see a setValue until the cached copy expires; with a 10 second timeout, a value
 * set just after a read can stay hidden for up to 10 seconds.
 */
class SumoPushGaugeWithTimeout[T](startValue: T, timeout: FiniteDuration,
                                  override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                                  override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends CachedGauge[T](timeout.toMillis, TimeUnit.MILLISECONDS) with SettableGauge[T] with SumoMetric {

  /**
   * Volatile so a write from setValue on one thread is seen by loadValue running on another
   * thread, without locking.
   */
  @volatile
  private var value = startValue
  override def loadValue(): T = value

  override def setValue(value: T): Unit = {
    this.value = value
  }
}

/**
 * Gauge that forgets its value: each setValue stamps a deadline of timeout from now, and after
 * that deadline getValue reports None. With a 5 second timeout and setValue(Some(3)) at t=0, a
 * read at t=4 gives Some(3) and a read at t=6 gives None and clears the slot.
 */
class SumoCachedPushGauge[T](timeout: FiniteDuration,
                                  override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                                  override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends SettableGauge[Option[T]] with SumoMetric {

  /**
   * Empty slot; its deadline is never looked at, because getValue checks value.isDefined before
   * the deadline.
   */
  private def newDefaultRef() = (Deadline.now, None)

  /**
   * Deadline and value sit in one tuple behind one reference, so a reader never pairs a new value
   * with an old deadline or the reverse.
   */
  private val valueRef = new AtomicReference[(Deadline, Option[T])](newDefaultRef())

  override def setValue(newValue: Option[T]): Unit = {
    // Every set, setValue(None) included, restarts the timeout from the moment of the call.
    valueRef.set((timeout.fromNow, newValue))
  }

  /**
   * Expiry is lazy: an overdue value is only dropped when a reader comes across it.
   */
  override def getValue(): Option[T] = {
    val current = valueRef.get()
    val (deadline, value) = current

    // We dont really care about compareAndSet race conditions, as it should eventually succeed in some thread.
    if (value.isDefined && deadline.isOverdue()) {
      // compareAndSet compares against the exact tuple read above, so it clears the slot only if
      // no setValue replaced it in between; a newer value that raced in is kept, though this call
      // still returns None.
      valueRef.compareAndSet(current, newDefaultRef())
      None
    }
    else {
      value
    }
  }
}

/**
 * Caller-facing handle: setValue wraps the value in Some, so through this handle the gauge goes
 * back to None only by timing out.
 */
class CachedPushGauge[T](delegate: SumoCachedPushGauge[T]) {
  def getValue: Option[T] = delegate.getValue

  def setValue(value: T): Unit = delegate.setValue(Some(value))

  def push(value: T): Unit = setValue(value)
}

/**
 * The by-name f runs at most once per timeout; between reloads getValue returns what CachedGauge
 * stored from the last load.
 */
class SumoCachedGauge[T](f: => T, timeout: FiniteDuration,
                         override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                         override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends CachedGauge[T](timeout.toMillis, TimeUnit.MILLISECONDS) with SumoMetric {
  override def loadValue(): T = f
}

class SumoCounter(override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                  override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends Counter with SumoMetric

class SumoHistogram(reservoir: Reservoir,
                    override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                    override val carbonDimensions: CarbonDimensions = CarbonDimensions())
  extends Histogram(reservoir) with SumoMetric

/**
 * The builder passes its own clock both here and to the ExponentialMovingAverages it creates, so
 * ticks and rate averages share one time source.
 */
class SumoMeter(movingAverages: MovingAverages = new ExponentialMovingAverages(),
                override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                override val carbonDimensions: CarbonDimensions = CarbonDimensions(),
                clock: Clock = Clock.defaultClock)
  extends Meter(movingAverages, clock) with SumoMetric

/**
 * reservoir and clock go straight to Codahale's Timer; with defaultReservoir the builder's clock
 * drives both the timings and the reservoir window.
 */
class SumoTimer(reservoir: Reservoir,
                override val reportingProperties: ReportingProperties = StaticReportingProperties(),
                override val carbonDimensions: CarbonDimensions = CarbonDimensions(),
                clock: Clock = Clock.defaultClock)
  extends Timer(reservoir, clock) with SumoMetric

/**
 * Every overload that takes no reporting properties uses defaultReportingProperties.
 * baseDimensions are joined into each metric's dimensions, and clock drives default reservoirs,
 * meters and timers.
 */
class SumoMetricsBuilder(override val baseName: MetricName,
                         override val registry: MetricRegistry,
                         val defaultReportingProperties: ReportingProperties = StaticReportingProperties(),
                         val reportingPropertiesFactory: ReportingPropertiesFactory = DynamicReportingPropertiesFactory(),
                         val baseDimensions: CarbonDimensions = CarbonDimensions(),
                         val clock: Clock = Clock.defaultClock)
  extends nl.grons.metrics4.scala.MetricBuilder(baseName, registry) with DynamicProperties {

  import com.quavenor.util.SumoMetricsBuilder._

  /**
   * Reporting properties are settled in this one place: the factory gets the metric's dimensions
   * and the caller's defaults, and f then builds the metric from its result and the unchanged
   * dimensions.
   */
  def buildSumoMetric[T](inputDefaults: ReportingProperties, carbonDimensions: CarbonDimensions)
                        (f: (ReportingProperties, CarbonDimensions) => T): T = {
    val finalReportingProps = reportingPropertiesFactory(carbonDimensions, inputDefaults)
    f(finalReportingProps, carbonDimensions)
  }

  /**
   * Reads the dynamic properties on each call, so a change affects metrics built afterwards, not
   * existing ones. The array reservoir keeps arrayReservoirTimeWindow seconds of data (60 by
   * default). Otherwise an exponentially decaying reservoir with the fixed arguments 1028 and
   * 0.015 is used. Both use the builder's clock.
   */
  def defaultReservoir(): Reservoir = {
    if (useArrayReservoir.get()) {
      new SlidingTimeWindowArrayReservoir(arrayReservoirTimeWindow.get(), TimeUnit.SECONDS, clock)
    } else {
      new ExponentiallyDecayingReservoir(1028, 0.015, clock)
    }
  }

  /**
   * The defaults come from defaultIdentifyingDimensions, so they depend on baseName, name and the
   * fullClassName property at the time of the call.
   */
  protected def defaultCarbonDimensions(baseName: MetricName, name: String): CarbonDimensions = {
    baseDimensions ++ new CarbonDimensions(defaultIdentifyingDimensions(baseName, name))
  }

  /**
   * The plain overloads keep the scala-grounds signatures and key the registry with empty caller
   * dimensions, so two gauge calls with one name share one gauge.
   */
  override def gauge[A](name: String)(f: => A): GGauge[A] = gauge[A](name = name, reportingProperties = defaultReportingProperties)(f)

  def gauge[A](name: String, reportingProperties: ReportingProperties)(f: => A): GGauge[A] = {
    // Once a gauge exists under the key, getOrAddMetric returns it, so a later call's f is not
    // used and the registered gauge keeps evaluating the first f.
    getOrAddMetric(name)(MetricBuilder[GGauge[A], com.codahale.metrics.Gauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoGauge[A](f, rp, cd) },
      new GGauge(_)))
  }

  override def cachedGauge[A](name: String, timeout: FiniteDuration)(f: => A): GGauge[A] =
    cachedGauge(name, timeout, reportingProperties = defaultReportingProperties)(f)

  def cachedGauge[A](name: String, timeout: FiniteDuration, reportingProperties: ReportingProperties)(f: => A): GGauge[A] = {
    // The registry entry must be a CachedGauge, so a plain gauge already under this name fails the
    // type check in getOrAddMetric instead of being reused; the reverse works, since a cached
    // gauge is also a Gauge.
    getOrAddMetric(name)(MetricBuilder[GGauge[A], com.codahale.metrics.CachedGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoCachedGauge[A](f, timeout, rp, cd) },
      new GGauge(_)))
  }

  override def pushGauge[A](name: String, startValue: A): PushGauge[A] = pushGauge(name, startValue, defaultReportingProperties)

  def pushGauge[A](name: String, startValue: A, reportingProperties: ReportingProperties): PushGauge[A] = {
    // startValue only seeds a newly registered gauge; if one already exists under the name, its
    // current value is kept.
    getOrAddMetric(name)(MetricBuilder[PushGauge[A], SettableGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoPushGauge(startValue, rp, cd) },
      newPushGauge(_)))
  }

  def newPushGauge[A](g: SettableGauge[A]): PushGauge[A] = {
    // The served PushGauge has no constructor taking a SettableGauge: hand the Sumo gauge on to a
    // PushGauge that reads and writes it.
    SettablePushGauges.pushGauge(g)
  }

  def cachedPushGauge[A](name: String, timeout: FiniteDuration): CachedPushGauge[A] =
    cachedPushGauge(name, timeout, defaultReportingProperties)

  /**
   * Each call wraps the registered SumoCachedPushGauge in a new CachedPushGauge handle; handles
   * from separate calls share the one underlying value and deadline.
   */
  def cachedPushGauge[A](name: String, timeout: FiniteDuration, reportingProperties: ReportingProperties): CachedPushGauge[A] = {
    getOrAddMetric(name)(MetricBuilder[CachedPushGauge[A], SumoCachedPushGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoCachedPushGauge[A](timeout, rp, cd) },
      new CachedPushGauge[A](_)))
  }

  override def pushGaugeWithTimeout[A](name: String, startValue: A, timeout: FiniteDuration): PushGaugeWithTimeout[A] =
    pushGaugeWithTimeout(name, startValue, timeout, defaultReportingProperties)

  def pushGaugeWithTimeout[A](name: String, startValue: A, timeout: FiniteDuration, reportingProperties: ReportingProperties): PushGaugeWithTimeout[A] = {
    // timeout only applies when the gauge is first registered; a gauge that already exists keeps
    // the timeout it was built with.
    getOrAddMetric(name)(MetricBuilder[PushGaugeWithTimeout[A], SettableGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoPushGaugeWithTimeout(startValue, timeout, rp, cd) },
      newPushGaugeWithTimeout(_)))
  }

  def newPushGaugeWithTimeout[A](g: SettableGauge[A]): PushGaugeWithTimeout[A] = {
    // The same hand-on as newPushGauge, for the timeout variant.
    SettablePushGauges.pushGaugeWithTimeout(g)
  }

  override def counter(name: String): GCounter = counter(name, defaultReportingProperties)

  def counter(name: String, reportingProperties: ReportingProperties): GCounter = {
    getOrAddMetric(name)(MetricBuilder[GCounter, com.codahale.metrics.Counter](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoCounter(rp, cd) },
      new GCounter(_)))
  }

  /**
   * defaultReservoir() is computed at each call, so the dynamic reservoir properties at that
   * moment decide what a new histogram uses.
   */
  override def histogram(name: String): GHistogram = histogram(name, defaultReservoir(), defaultReportingProperties)

  def histogram(name: String, reservoir: Reservoir): GHistogram = histogram(name, reservoir, defaultReportingProperties)

  /**
   * size is the reservoir's sample count, 128 by default; the 0.015 argument is the same one
   * defaultReservoir passes.
   */
  def expDecayHistogram(name: String, size: Int = 128): GHistogram = histogram(name, new ExponentiallyDecayingReservoir(size, 0.015))

  def histogram(name: String, reservoir: Reservoir, reportingProperties: ReportingProperties): GHistogram = {
    getOrAddMetric(name)(MetricBuilder[GHistogram, com.codahale.metrics.Histogram](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoHistogram(reservoir, rp, cd) },
      new GHistogram(_)))
  }

  override def meter(name: String): GMeter = meter(name, defaultReportingProperties)

  def meter(name: String, reportingProperties: ReportingProperties): GMeter = {
    // Creates the moving averages on the builder's clock, so the averages and the meter measure
    // time the same way.
    meter(name, new ExponentialMovingAverages(clock), reportingProperties)
  }

  def meter(name: String, movingAverages: MovingAverages, reportingProperties: ReportingProperties): GMeter = {
    getOrAddMetric(name)(MetricBuilder[GMeter, com.codahale.metrics.Meter](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name)) { case (rp, cd) => new SumoMeter(movingAverages, rp, cd, clock) },
      new GMeter(_)))
  }

  override def timer(name: String): GTimer = timer(name, defaultReservoir(), defaultReportingProperties)

  def timer(name: String, reportingProperties: ReportingProperties): GTimer = {
    timer(name, defaultReservoir(), reportingProperties)
  }

  /**
   * reservoir is by-name and is evaluated only inside the build step, where the SumoTimer is
   * constructed.
   */
  def timer(name: String, reservoir: => Reservoir): GTimer = timer(name, reservoir, defaultReportingProperties)

  /**
   * timer("db", Dimensions("table" -> "users")) and timer("db", Dimensions("table" -> "orders"))
   * give two registry keys and two timers, and timer("db") with empty dimensions is a third.
   */
  def timer(name: String, identifyingDimensions: Dimensions): GTimer = timer(name, defaultReservoir(), defaultReportingProperties, identifyingDimensions)

  def timer(name: String, reservoir: => Reservoir, identifyingDimensions: Dimensions): GTimer =
    timer(name, reservoir, defaultReportingProperties, identifyingDimensions)

  def timer(name: String, reservoir: => Reservoir, reportingProperties: ReportingProperties): GTimer =
    timer(name, reservoir, reportingProperties, Dimensions.empty)

  def timer(name: String, reservoir: => Reservoir, reportingProperties: ReportingProperties, identifyingDimensions: Dimensions): GTimer = {
    // identifyingDimensions key the registry entry and join the carbon dimensions, so timers sharing a
    // name coexist and report under separate identities.
    getOrAddMetric(name, identifyingDimensions)(MetricBuilder[GTimer, com.codahale.metrics.Timer](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ CarbonDimensions(identifyingDimensions)) { case (rp, cd) => new SumoTimer(reservoir, rp, cd, clock) },
      new GTimer(_)))
  }

  /**
   * Delegates to the companion, so keys computed here and by static callers agree.
   */
  def registryMetricName(name: String, identifyingDimensions: Dimensions): String =
    SumoMetricsBuilder.registryMetricName(name, identifyingDimensions, baseName)

  /**
   * Returns the metric of type CH under the key, or registers ms.builder when the key is free. The
   * ClassTag extractor matches only instances of CH, and a missing entry comes back as null and
   * falls to the second case.
   */
  protected def getOrAddMetric[M, CH <: com.codahale.metrics.Metric](name: String, identifyingDimensions: Dimensions = Dimensions.empty)
                                                                    (ms: MetricBuilder[M, CH])(implicit tag: ClassTag[CH]): M = {

    val fullName = registryMetricName(name, identifyingDimensions)
    val metric = registry.getMetrics.get(fullName)
    metric match {
      case tag(metric) => ms.wrapper(metric)
      case null =>
        // Another thread can register the same key between the lookup and this call; Codahale's
        // register then throws IllegalArgumentException, and the entry is read again and accepted
        // if its type fits.
        try {
          ms.wrapper(registry.register(fullName, ms.builder))
        } catch {
          case _: IllegalArgumentException =>
            registry.getMetrics.get(fullName) match {
              case tag(metric) => ms.wrapper(metric)
              case _ => throw new IllegalArgumentException("Invalid type metric exists with name " + fullName)
            }
        }
      // counter("jobs") followed by histogram("jobs") on the same builder map to one key that
      // holds a Counter, so the histogram call ends here.
      case _ => throw new IllegalArgumentException("Invalid type metric exists with name " + fullName)
    }
  }

  /**
   * Pairs building a Codahale metric with the function that wraps it in the type handed to the
   * caller.
   */
  trait MetricBuilder[M, CH <: com.codahale.metrics.Metric] {
    def builder: CH

    def wrapper(codahaleMetric: CH): M
  }

  object MetricBuilder {
    def apply[M, CH <: com.codahale.metrics.Metric](builder: => CH, wrapper: CH => M): MetricBuilder[M, CH] = {
      // Assigning the by-name builder to a val evaluates it here, so builder hands back that
      // single instance every time. The metric and its reporting properties are therefore built on
      // each apply, whether or not the key is already registered.
      val builderOuter = builder
      val wrapperOuter = wrapper
      new MetricBuilder[M, CH] {
        override def builder: CH = builderOuter

        override def wrapper(codahaleMetric: CH): M = wrapperOuter(codahaleMetric)
      }
    }
  }

}

/**
 * Adds overloads that take CarbonDimensions. Their identifyingDimensions key the registry entry,
 * and the whole set is joined onto the default dimensions before the reporting properties are
 * computed.
 */
trait CarbonMetrics extends SumoMetricsBuilder {

  def gauge[A](name: String, carbonDimensions: CarbonDimensions)
              (f: => A): GGauge[A] = {
    gauge(name, carbonDimensions, defaultReportingProperties)(f)
  }

  def gauge[A](name: String, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties)
              (f: => A): GGauge[A] = {
    // The gauge carries the defaults joined with carbonDimensions, while its registry key uses
    // only carbonDimensions.identifyingDimensions.
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GGauge[A], com.codahale.metrics.Gauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoGauge[A](f, rp, cd)
      },
      new GGauge(_)))
  }

  def cachedGauge[A](name: String, timeout: FiniteDuration, carbonDimensions: CarbonDimensions)
                    (f: => A): GGauge[A] =
    cachedGauge(name, timeout, carbonDimensions, reportingProperties = defaultReportingProperties)(f)

  def cachedGauge[A](name: String, timeout: FiniteDuration, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties)
                    (f: => A): GGauge[A] = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GGauge[A], com.codahale.metrics.CachedGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoCachedGauge[A](f, timeout, rp, cd)
      },
      new GGauge(_)))
  }

  def pushGauge[A](name: String, startValue: A, carbonDimensions: CarbonDimensions): PushGauge[A] =
    pushGauge(name, startValue, carbonDimensions, defaultReportingProperties)

  def pushGauge[A](name: String, startValue: A, carbonDimensions: CarbonDimensions,
                   reportingProperties: ReportingProperties): PushGauge[A] = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[PushGauge[A], SettableGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoPushGauge(startValue, rp, cd)
      },
      newPushGauge(_)))
  }

  def cachedPushGauge[A](name: String, timeout: FiniteDuration, carbonDimensions: CarbonDimensions): CachedPushGauge[A] =
    cachedPushGauge(name, timeout, carbonDimensions, defaultReportingProperties)

  def cachedPushGauge[A](name: String, timeout: FiniteDuration, carbonDimensions: CarbonDimensions,
                         reportingProperties: ReportingProperties): CachedPushGauge[A] = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[CachedPushGauge[A], SumoCachedPushGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoCachedPushGauge[A](timeout, rp, cd)
      },
      new CachedPushGauge[A](_)))
  }

  def pushGaugeWithTimeout[A](name: String, startValue: A, timeout: FiniteDuration, carbonDimensions: CarbonDimensions)
  : PushGaugeWithTimeout[A] = {
    pushGaugeWithTimeout(name, startValue, timeout, carbonDimensions, defaultReportingProperties)
  }

  def pushGaugeWithTimeout[A](name: String, startValue: A, timeout: FiniteDuration, carbonDimensions: CarbonDimensions,
                              reportingProperties: ReportingProperties)
  : PushGaugeWithTimeout[A] = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[PushGaugeWithTimeout[A], SettableGauge[A]](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoPushGaugeWithTimeout(startValue, timeout, rp, cd)
      },
      newPushGaugeWithTimeout(_)))
  }

  def counter(name: String, carbonDimensions: CarbonDimensions): GCounter = counter(name, carbonDimensions, defaultReportingProperties)

  def counter(name: String, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties): GCounter = {
    // Only identifyingDimensions enter the key, so two calls whose carbonDimensions agree there
    // return the same counter even if the rest of their dimensions differ.
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GCounter, com.codahale.metrics.Counter](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoCounter(rp, cd)
      },
      new GCounter(_)))
  }

  def histogram(name: String, carbonDimensions: CarbonDimensions): GHistogram =
    histogram(name, carbonDimensions, defaultReportingProperties)

  def histogram(name: String, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties): GHistogram = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GHistogram, com.codahale.metrics.Histogram](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        // defaultReservoir() runs inside the build step, so the reservoir kind follows the dynamic
        // properties at the time of the call.
        case (rp, cd) => new SumoHistogram(defaultReservoir(), rp, cd)
      },
      new GHistogram(_)))
  }

  def histogram(name: String, reservoir: Reservoir, carbonDimensions: CarbonDimensions): GHistogram =
    histogram(name, reservoir, carbonDimensions, defaultReportingProperties)

  def histogram(name: String, reservoir: Reservoir, carbonDimensions: CarbonDimensions,
                reportingProperties: ReportingProperties): GHistogram = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GHistogram, com.codahale.metrics.Histogram](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoHistogram(reservoir, rp, cd)
      },
      new GHistogram(_)))
  }

  /**
   * window is in milliseconds, one minute by default; the sliding reservoir is created with its
   * own default clock, not the builder's.
   */
  def slidingHistogram(name: String, carbonDimensions: CarbonDimensions = CarbonDimensions(), window: Long = 1.minutesAsMs,
                       reportingProperties: ReportingProperties = defaultReportingProperties): GHistogram = {
    histogram(name, new SlidingTimeWindowArrayReservoir(window, TimeUnit.MILLISECONDS), carbonDimensions, reportingProperties)
  }

  def meter(name: String, carbonDimensions: CarbonDimensions): GMeter =
    meter(name, carbonDimensions, defaultReportingProperties)

  def meter(name: String, movingAverages: MovingAverages, carbonDimensions: CarbonDimensions): GMeter =
    meter(name, movingAverages, carbonDimensions, defaultReportingProperties)

  def meter(name: String, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties): GMeter = {
    meter(name, new ExponentialMovingAverages(clock), carbonDimensions, reportingProperties)
  }

  def meter(name: String, movingAverages: MovingAverages, carbonDimensions: CarbonDimensions,
            reportingProperties: ReportingProperties): GMeter = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GMeter, com.codahale.metrics.Meter](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoMeter(movingAverages, rp, cd, clock)
      },
      new GMeter(_)))
  }

  def timer(name: String, carbonDimensions: CarbonDimensions): GTimer =
    timer(name, carbonDimensions, defaultReportingProperties)

  def timer(name: String, carbonDimensions: CarbonDimensions, reportingProperties: ReportingProperties): GTimer = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GTimer, com.codahale.metrics.Timer](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        // The reservoir here is always defaultReservoir(); to choose one with dimensions, use the
        // histogram overloads or slidingTimer.
        case (rp, cd) => new SumoTimer(defaultReservoir(), rp, cd, clock)
      },
      new GTimer(_)))
  }

  /**
   * The reservoir keeps window milliseconds of timings, so with the default 60000 it covers the
   * last minute.
   */
  def slidingTimer(name: String, carbonDimensions: CarbonDimensions = CarbonDimensions(), window: Long = 1.minutesAsMs,
                   reportingProperties: ReportingProperties = defaultReportingProperties): GTimer = {
    getOrAddMetric(name, carbonDimensions.identifyingDimensions)(MetricBuilder[GTimer, com.codahale.metrics.Timer](
      buildSumoMetric(reportingProperties, defaultCarbonDimensions(baseName, name) ++ carbonDimensions) {
        case (rp, cd) => new SumoTimer(new SlidingTimeWindowArrayReservoir(window, TimeUnit.MILLISECONDS), rp, cd, clock)
      },
      new GTimer(_)))
  }
}

/**
 * Holds the dynamic properties and naming rules shared by all builders; the properties are read on
 * each use, so a change applies to metrics built later.
 */
object SumoMetricsBuilder {

  /**
   * When true, which is the default, the full baseName is added as a fullClassName dimension.
   */
  private val ReportFullClassNameProperty = DynamicBooleanProperty("sumo.metrics.builder.fullclassname.enabled", true)
  private val useArrayReservoir = DynamicBooleanProperty("sumo.metric.builder.use.array.reservoir", false)
  //how long (in seconds) of timing data to keep in memory at a time (only for array backed reservoirs)
  private val arrayReservoirTimeWindow = DynamicIntProperty("sumo.metric.builder.array.reservoir.window.seconds", 60)
  private val fullClassNameDimension = "fullClassName"
  val classNameDimension = "className"
  val metricDimension = "metric"

  /**
   * Returns the text after the last period: "com.quavenor.Foo" gives "Foo", a name with no period
   * is returned whole, and a name ending in a period gives an empty string.
   */
  private def simpleName(ofFullName: String): String = {
    val lastPeriod = ofFullName.lastIndexOf('.')
    if (lastPeriod == -1) {
      // we shouldn't end up here but just in case
      ofFullName
    } else {
      ofFullName.substring(lastPeriod + 1, ofFullName.length)
    }
  }

  /**
   * Default name in registry for scala-grounds metric, with Carbon identifying dimensions embedded in the string
   * @param name custom metric name
   * @param identifyingDimensions identifying carbon dimensions
   * @param baseName basename of the metric
   * @return name in registry
   */
  def registryMetricName(name: String, identifyingDimensions: Dimensions, baseName: MetricName): String = {
    // The identifier built from name and the identifying dimensions is appended to baseName, so
    // one name with different dimensions gives different registry keys.
    val carbonMetricId = CarbonMetricsAdapter.identifier(name, identifyingDimensions).string
    baseName.append(carbonMetricId).name
  }

  /**
   *
   * @param baseName base name of the metric
   * @param name custom metric name
   * @return default carbon identifying dimensions for a metric
   */
  def defaultIdentifyingDimensions(baseName: MetricName, name: String): Dimensions = {
    // With baseName "com.quavenor.Worker" and name "latency", this gives metric -> latency and
    // className -> Worker, plus fullClassName -> com.quavenor.Worker while the property is on.
    if(ReportFullClassNameProperty.get) {
      Dimensions(fullClassNameDimension -> baseName.name, metricDimension -> name,  classNameDimension -> simpleName(baseName.name))
    } else {
      Dimensions(metricDimension -> name, classNameDimension -> simpleName(baseName.name))
    }
  }

  /**
   * Converts Codahale metric to Sumo metric
   */
  def toSumoMetric[M <: com.codahale.metrics.Metric](metric: M): Option[M with SumoMetric] = {
    // Gives Some only for metrics whose runtime class mixes in SumoMetric, such as those built
    // here; other Codahale metrics in the registry give None.
    metric match {
      case sumoMetric: SumoMetric => Some(sumoMetric.asInstanceOf[M with SumoMetric])
      case _ => None
    }
  }
}

/**
 * Codahale clock whose ticks come from TimeSource's nowNanos, so metrics given this clock follow
 * that time source.
 */
class TimeSourceCodahaleClock extends Clock with TimeSource {
  override def getTick(): Long = nowNanos
}
