/*
 * Exposes a period in milliseconds backed by a dynamic string property, readable as a long or as
 * Joda, java.time or Scala durations. Each read goes through `ensureUpdated`, which re-parses the
 * string with `parseTersePeriod` only when it differs from the last one handled. The result is
 * cached in an `AtomicLong`. Unparseable values log a warning and fall back to the default.
 */
package com.quavenor.util.time

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import com.netflix.config.scala.{DynamicLongProperty, DynamicProperties}
import com.quavenor.util.log.Logging
import org.joda.time.Duration

import scala.concurrent.duration.FiniteDuration

/**
 * A Duration that can be configured dynamically using Netflix conf and double as a regular long/duration.
 */
class DynamicTimePeriod(propertyName: String,
                        defaultValueMillis: Long) extends DynamicLongProperty(propertyName, defaultValueMillis)
  with DynamicProperties
  with TimeFormats
  with TimeSource
  with Logging {

  private val periodProperty = dynamicStringProperty(propertyName, defaultValueMillis.toString)

  /**
   * Starts null so the first read normally triggers a parse. It is volatile so the unlocked fast
   * check sees the string recorded inside the lock.
   */
  @volatile private var previousPropertyValue: String = null

  private val currentValue = new AtomicLong(defaultValueMillis)

  def this(propertyName: String, defaultDuration: Duration) {
    this(propertyName, defaultDuration.getMillis)
  }

  override def get(): Long = {
    ensureUpdated()

    currentValue.get()
  }

  override def addCallback(callback: Runnable): Unit = {
    if (callback != null) {
      // Callbacks fire on changes to the raw string property. Null callbacks are ignored.
      periodProperty.addCallback(callback)
    }
  }

  def getDuration: Duration = {
    new Duration(get())
  }

  def getTimeDuration: java.time.Duration = {
    java.time.Duration.ofMillis(get())
  }

  def toScalaConcurrentDuration: FiniteDuration = {
    new FiniteDuration(get(), TimeUnit.MILLISECONDS)
  }

  private def ensureUpdated(): Unit = {
    // Fast check
    val currentPropertyValue = periodProperty.get()

    if (previousPropertyValue == currentPropertyValue) {
      return
    }

    // Access detected a possible change. Need to re-compute the currentValue but in a thread-safe manner.
    currentValue.synchronized {
      // Double-check pattern
      if (previousPropertyValue == currentPropertyValue) {
        return
      }

      // Parsing uses `now()`, but it runs only once per distinct string.
      val newValue = parseTersePeriod(currentPropertyValue, now()) match {
        case Some(period) => period

        case None =>
          warn(s"Unable to parse value '${currentPropertyValue}' for property '${propertyName}' ")
          defaultValueMillis
      }

      currentValue.set(newValue)
      // Recorded after `set` so any reader skipping the lock already sees the new value.
      previousPropertyValue = currentPropertyValue
    }
  }
}
