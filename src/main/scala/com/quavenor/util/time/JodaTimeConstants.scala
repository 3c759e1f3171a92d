/*
 * Joda-Time helpers: Int syntax that builds standard Durations, comparison operators on Duration
 * and DateTime, Orderings for sorting, and a maximal Duration constant. The implicit classes are
 * value classes, so importing the object's members enables the syntax without wrapping.
 */
package com.quavenor.util.time

import org.joda.time._

object JodaTimeConstants {

  implicit final class JodaInt(val value: Int) extends AnyVal {
    def millis = Period.millis(value).toStandardDuration
    def seconds = Period.seconds(value).toStandardDuration
    def minutes = Period.minutes(value).toStandardDuration
    def hours = Period.hours(value).toStandardDuration
    /**
     * toStandardDuration assumes 24-hour days and 7-day weeks, so 2.days is 172,800,000 ms in
     * every time zone.
     */
    def days = Period.days(value).toStandardDuration
    def weeks = Period.weeks(value).toStandardDuration
  }

  implicit final class RichJodaDuration(val jd: Duration) extends AnyVal {
    def millis: Long = jd.getMillis
    //missing comparison operations
    @inline def <=(other: Duration): Boolean = !jd.isLongerThan(other)
    /**
     * Not shorter than means longer or equal, so equal durations satisfy both this and <=.
     */
    @inline def >=(other: Duration): Boolean = !jd.isShorterThan(other)

  }

  /**
   * Unwraps a RichJodaDuration back to the underlying joda Duration.
   */
  def forceDuration(rjd: RichJodaDuration): Duration = rjd.jd

  val DateTimeOrdering: Ordering[DateTime] = Ordering.fromLessThan(_ isBefore _)

  val LocalDateOrdering: Ordering[LocalDate] = Ordering.fromLessThan(_ isBefore _)

  val DurationOrdering: Ordering[Duration] = Ordering.fromLessThan(_ isShorterThan _)

  val OptionDateTimeOrdering: Ordering[Option[DateTime]] = new Ordering[Option[DateTime]] {
    def compare(x: Option[DateTime], y: Option[DateTime]) = (x, y) match {
      case (None, None) => 0
      // None sorts before any Some, so absent dates come first in ascending order.
      case (None, Some(_)) => -1
      case (Some(_), None) => 1
      case (Some(d1), Some(d2)) => d1.compareTo(d2)
    }
  }

  /**
   * The largest Duration that milliseconds in a Long can hold.
   */
  val MaxDuration: Duration = new Duration(Long.MaxValue)

  implicit final class RichDateTime(val dt: DateTime) extends AnyVal {
    @inline def >=(other: DateTime) = !dt.isBefore(other)

    @inline def <=(other: DateTime) = !dt.isAfter(other)

    @inline def >(other: DateTime) = dt.isAfter(other)

    @inline def <(other: DateTime) = dt.isBefore(other)
  }
}
