/*
 * Half-open time span over java.time Instants, with overlap, containment and point-membership
 * tests, shifting, and intersection. Most tests compare epoch milliseconds, so sub-millisecond
 * differences are ignored except in overlaps. The companion builds intervals from epoch millis or
 * from a Joda interval.
 */
package com.quavenor.util.time.javatime

import java.time.temporal.ChronoUnit
import java.time.{Duration, Instant}

/**
  * Interval using Java 8 time.
  *
  * @param start start of the interval (inclusive)
  * @param end end of the interval (exclusive)
  */
case class Interval(start: Instant, end: Instant) {
  def overlaps(other: Interval): Boolean = {
    // Strict comparisons keep the end exclusive: [0,10) and [10,20) touch but do not overlap.
    this.start.isBefore(other.end) && other.start.isBefore(this.end)
  }

  def contains(other: Interval): Boolean = {
    start.toEpochMilli <= other.start.toEpochMilli && end.toEpochMilli >= other.end.toEpochMilli
  }
  
  def includes(instant: Instant): Boolean = {
    start.toEpochMilli <= instant.toEpochMilli && end.toEpochMilli > instant.toEpochMilli
  }

  def includes(epochMillis: Long): Boolean = {
    start.toEpochMilli <= epochMillis && end.toEpochMilli > epochMillis
  }

  def length: Long = end.toEpochMilli - start.toEpochMilli

  def plus(amount: Int, unit: ChronoUnit): Interval = Interval(start.plus(amount, unit), end.plus(amount, unit))

  def plus(duration: Duration): Interval = Interval(start.plus(duration), end.plus(duration))

  def minus(duration: Duration): Interval = Interval(start.minus(duration), end.minus(duration))

  /**
   * For [0,10) and [5,20) this gives [5,10); for disjoint inputs the end precedes the start and
   * length is negative.
   */
  def commonPart(other: Interval): Interval = {

    Interval(
      Math.max(start.toEpochMilli, other.start.toEpochMilli),
      Math.min(end.toEpochMilli, other.end.toEpochMilli)
    )
  }
}

object Interval {

  def apply(startMs: Long, endMs: Long): Interval =
    Interval(Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs))

  def apply(interval: org.joda.time.Interval): Interval =
    Interval(interval.getStartMillis, interval.getEndMillis)
}
