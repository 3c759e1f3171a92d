/*
 * Implicit conversions in both directions between Joda and java.time intervals, durations and
 * instants. Each one goes through epoch milliseconds, so sub-millisecond parts of java.time values
 * are dropped.
 */
package com.quavenor.util.time.javatime

import java.time.Instant

import org.joda.time.DateTime

/**
  * Conversions between org.joda.time and java.time classes.
  */
object JodaConverters {

  implicit def convert(interval: Interval): org.joda.time.Interval = {
    new org.joda.time.Interval(interval.start.toEpochMilli, interval.end.toEpochMilli)
  }

  implicit def convert(interval: org.joda.time.Interval): Interval = {
    // Reuses the DateTime-to-Instant conversion below for both ends.
    Interval(convert(interval.getStart), convert(interval.getEnd))
  }

  implicit def convert(duration: java.time.Duration): org.joda.time.Duration = {
    new org.joda.time.Duration(duration.toMillis)
  }

  implicit def convert(duration: org.joda.time.Duration): java.time.Duration = {
    java.time.Duration.ofMillis(duration.getMillis)
  }

  /**
   * With no zone given, Joda places the DateTime in the JVM default time zone.
   */
  implicit def convert(instant: Instant): DateTime = new DateTime(instant.toEpochMilli)

  implicit def convert(dateTime: DateTime): Instant = Instant.ofEpochMilli(dateTime.getMillis)
}
