/*
 * Caches a value of type T and rebuilds it once it expires, judged by an injectable time source.
 * Callers read through apply, which takes a lock-free path while the stored value is fresh and
 * otherwise enters recreate. Recreate rechecks under a lock, builds a new value from the previous
 * one and stores it with an expiration from timeout. The companion builds instances from a
 * constructor function or a dynamic property.
 */
package com.quavenor.util.sugar

import java.util.concurrent.atomic.AtomicReference

import com.netflix.config.scala.DynamicProperty
import com.netflix.config.scala.DynamicLongProperty
import com.quavenor.util.log.Logging
import com.quavenor.util.time.{RealTimeSource, TimeSourceInterface}
import com.quavenor.util.time.TimeConstants._

/**
 * The primary constructor; every auxiliary constructor below adapts a simpler timeout or
 * constructor shape into this one.
 */
class LazyValWithTimeout[T](timeout: T => Long,
                            constructor: Option[T] => T,
                            timeSource: TimeSourceInterface) {

  def this(timeout: T => Long, constructor: Option[T] => T) =
    this(timeout, constructor, RealTimeSource)

  def this(timeout: T => Long, constructor: () => T, timeSource: TimeSourceInterface) =
    this(timeout, (previous: Option[T]) => constructor(), timeSource)

  def this(timeout: T => Long, constructor: () => T) =
    this(timeout, constructor, RealTimeSource)

  def this(timeout: () => Long, constructor: () => T, timeSource: TimeSourceInterface) =
    this((previous: T) => timeout(), constructor, timeSource)

  def this(timeout: () => Long, constructor: () => T) =
    this(timeout, constructor, RealTimeSource)

  def this(time: Long, constructor: () => T, timeSource: TimeSourceInterface) =
    this(() => time, constructor, timeSource)

  def this(time: Long, constructor: () => T) =
    this(time, constructor, RealTimeSource)

  def this(time: Int, constructor: () => T, timeSource: TimeSourceInterface) =
    this(() => time, constructor, timeSource)

  def this(time: Int, constructor: () => T) =
    this(time, constructor, RealTimeSource)

  def this(time: DynamicLongProperty, constructor: () => T, timeSource: TimeSourceInterface) =
    // time.get runs at each rebuild, so a changed property only affects expirations set after the
    // change.
    this(() => time.get, constructor, timeSource)

  def this(time: DynamicLongProperty, constructor: () => T) =
    this(time, constructor, RealTimeSource)

  /**
   * Pairs the value with its expiration so one atomic set replaces both together.
   */
  case class ValueAndExpiration(value: T, expiration: Long)

  private val currentValue = new AtomicReference[ValueAndExpiration]()
  private val creationLock = new Object()

  def apply(): T = {
    // Reads without locking; only callers that see a missing or expired value pay for the lock.
    if(shouldRecreate) recreate else currentValue.get().value
  }

  /**
   * Force a refresh of the cached value on next access
   * */
  def forceRefresh(): Unit = {
    Option(currentValue.get()).foreach { current =>
      // Keeps the old value but zeroes its expiration, so the next rebuild still receives it as
      // the previous value.
      currentValue.set(current.copy(expiration = 0))
    }
  }

  private def recreate: T = {
    creationLock.synchronized {
      // Checked again under the lock so threads that queued behind a rebuild reuse its result
      // instead of building again.
      if(shouldRecreate) {
        // The constructor receives None on the first build and Some(previous value) afterwards.
        val newValue = constructor(Option(currentValue.get()).map(x => x.value))
        // The timeout is computed from the new value, so each value can set its own lifetime.
        currentValue.set(ValueAndExpiration(newValue, timeSource.fromNow(timeout(newValue))))
        newValue
      }
      else {
        currentValue.get().value
      }
    }
  }

  private def shouldRecreate: Boolean = {
    Option(currentValue.get) match {
      case None => true
      case Some(ValueAndExpiration(_, expiration)) => timeSource.nowIsLaterThan(expiration)
    }
  }
}

object LazyValWithTimeout extends Logging {
  def apply[T](constructor: Option[T] => T, timeout: T => Long,
               timeSource: TimeSourceInterface = RealTimeSource) =
    new LazyValWithTimeout[T](timeout = timeout,
      constructor = constructor,
      timeSource = timeSource)

  def forDynamicProperty[T](
    p: DynamicProperty[T],
    timeout: Long = 1.minutesAsMs,
    timeSource: TimeSourceInterface = RealTimeSource,
    logPropertyValue: Boolean = true) = {

    val constructor = () => {
      val res = p.get
      if (logPropertyValue && logger.isInfoEnabled) {
        info(s"Refreshed property '${p.propertyName}'. Value is '$res'")
      }
      res
    }
    // The value is ignored, so every refresh lasts the same fixed timeout.
    new LazyValWithTimeout[T](
      timeout = (x: Any) => timeout,
      constructor = constructor,
      timeSource = timeSource)
  }
}
