/*
 * Turns time expressions into millisecond start and end instants, measured from a current time the
 * caller supplies. For each TimeReference subtype, resolve gives the start of a range and endTime
 * gives its end. Relative and last-modifier references add a signed offset to now, absolute ones
 * return a fixed instant, and literal ones such as "today" or "previous week" cut now down on a
 * Calendar in the given time zone. Companion parsers turn strings into offsets and rewrap any
 * parse failure as InvalidTimeReferenceException. The is* flags let callers branch on the kind
 * without matching on classes.
 */
package com.quavenor.util.time

import java.util.{TimeZone, Calendar}

import scala.util.control.NonFatal

/**
 * Both methods take now in epoch milliseconds: resolve yields the range start and endTime the
 * range end. Each is* flag defaults to false, and each subclass here turns on exactly one.
 */
abstract class TimeReference {
  def resolve(now: Long, timezone: TimeZone = TimeZone.getDefault): Long
  def endTime(now: Long, timeZone: TimeZone = TimeZone.getDefault): Long
  def isRelative = false
  def isAbsolute = false
  def isLiteral = false
  def isZonedTime = false
  def isLastRelative = false
}

object TimeReference {
  import com.quavenor.util.time.TimeConstants._
  /**
   * With a zero offset it resolves to whatever now the caller passes, and it ends there too.
   */
  val now = RelativeTimeReference(0)

  /**
   * Returns the value each reference was built from: the literal text or the stored millisecond
   * number. LastModifierRelativeTimeReference and any other subtype fall to the last case and
   * throw.
   */
  def getInitializerString(timeReference: TimeReference): String = timeReference match {
    case literal:LiteralTimeReference => literal.s
    case relative:RelativeTimeReference => relative.l.toString
    case absolute:AbsoluteTimeReference => absolute.l.toString
    case zoned:ZonedTimeReference => zoned.s
    case _ => throw new Exception("Could not get initializer.")
  }
}

/**
 * l is a signed millisecond offset from now, and negative values point into the past. The range
 * always ends at now.
 */
case class RelativeTimeReference(l: Long) extends TimeReference {
  def resolve(now: Long, timezone: TimeZone): Long = now + l

  def endTime(now: Long, timeZone: TimeZone) = now

  override def isRelative = true
}

object RelativeTimeReference {
  def apply(s: String): RelativeTimeReference = {
    RelativeTimeReference(parseRelativeTime(s))
  }

  def parseRelativeTime(timeString: String): Long = {
    import com.quavenor.util.time.TimeConstants._

    // Accepts an optional sign followed by one or more number-unit pairs with no spaces between
    // them, such as "-2h30m" or "1week". Null, empty or unit-less input is rejected here.
    val pattern = """^[\s]*[+-]?(([0-9]+(s|second|seconds|h|hr|hrs|hour|hours|m|min|mins|minute|minutes|w|week|weeks|d|day|days))+)[\s]*$"""
    if (timeString == null || !timeString.matches(pattern)) {
      throw new InvalidTimeReferenceException(s"Could not parse relative time '$timeString'")
    }

    // Each number is summed by the unit given by its first letter
    val relativeTimePattern = """([0-9]+[smhdw])""".r
    try {
      // The sign is read from the first non-space character, so a '+' or no sign keeps the total
      // positive.
      val multiplier = if (timeString.trim.head == '-') -1 else 1
      // For example, "-1h30m" matches "1h" and "30m", converts each, sums them and then negates
      // the sum. "3mins" matches only "3m". The validation pattern ensures every match ends in one
      // of the five letters handled.
      relativeTimePattern.findAllIn(timeString).map(_ match {
        case s if s endsWith "s" => s.stripSuffix("s").toInt.secondsAsMs
        case m if m endsWith "m" => m.stripSuffix("m").toInt.minutesAsMs
        case h if h endsWith "h" => h.stripSuffix("h").toInt.hoursAsMs
        case d if d endsWith "d" => d.stripSuffix("d").toInt.daysAsMs
        case w if w endsWith "w" => w.stripSuffix("w").toInt.weeksAsMs
      }).sum * multiplier
    } catch {
      // Catches numbers too large for toInt, such as "99999999999s", which pass the pattern but
      // throw NumberFormatException.
      case NonFatal(e) =>
        throw new InvalidTimeReferenceException(s"Could not parse relative time '$timeString'")
    }
  }
}


/**
 * The offset is the negated range from parseLastModifierRelativeTime, so resolve points that far
 * before now.
 */
case class LastModifierRelativeTimeReference(l: Long) extends TimeReference {
  def resolve(now: Long, timezone: TimeZone): Long = now + l

  def endTime(now: Long, timeZone: TimeZone) = now

  override def isLastRelative = true
}

object LastModifierRelativeTimeReference {
  def apply(timeRange: String, timeRangeUnit: String): LastModifierRelativeTimeReference = {
    LastModifierRelativeTimeReference(parseLastModifierRelativeTime(timeRange, timeRangeUnit))
  }

  def parseLastModifierRelativeTime(timeRange: String, timeRangeUnit: String): Long = {
    import com.quavenor.util.time.TimeConstants._
    try {
      // The unit must be a full plural name, compared case-insensitively after trimming. "hour" or
      // "hrs" matches no case, and the resulting MatchError is rewrapped below, as are non-integer
      // ranges and a null unit.
      timeRangeUnit.trim.toLowerCase() match {
        // For example, range "15" with unit " Minutes" gives minus fifteen minutes in
        // milliseconds.
        case "seconds" => -1L * timeRange.toInt.secondsAsMs
        case "minutes" => -1L * timeRange.toInt.minutesAsMs
        case "hours" => -1L * timeRange.toInt.hoursAsMs
        case "days" => -1L * timeRange.toInt.daysAsMs
        case "weeks" => -1L * timeRange.toInt.weeksAsMs
      }
    } catch {
      case NonFatal(e) =>
        throw new InvalidTimeReferenceException(s"Could not parse last relative time '$timeRange'")
    }
  }
}

/**
 * l is a fixed epoch-millisecond instant, so now and the zone are ignored for the start. The end
 * is still now.
 */
case class AbsoluteTimeReference(l: Long) extends TimeReference {
  def resolve(now: Long, timezone: TimeZone): Long = l

  def endTime(now: Long, timeZone: TimeZone) = now

  override def isAbsolute = true
}

case class LiteralTimeReference(s: String) extends TimeReference {
  import com.quavenor.util.time.TimeConstants._

  override def isLiteral = true

  /**
   * Sets a Calendar to now in the given zone and clears the fields smaller than the named unit.
   * The local helpers only change cal, so each case reads getTimeInMillis afterwards. For example,
   * with now at 14:37:12.500 local time, "hour" gives 14:00:00.000 and "last minute" gives
   * 14:36:00.000.
   */
  def resolve(now: Long, timeZone: TimeZone) : Long= {
    val cal = Calendar.getInstance()
    cal.setTimeZone(timeZone)
    cal.setTimeInMillis(now)

    def previousWeek =  {
      // DAY_OF_WEEK 1 is Calendar.SUNDAY, so the week starts on the Sunday of the calendar's
      // current week. The add below then steps back one week.
      cal.set(Calendar.DAY_OF_WEEK, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      cal.add(Calendar.WEEK_OF_MONTH, -1)
    }

    def currentWeek =  {
      cal.set(Calendar.DAY_OF_WEEK, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
    }

    def previousMonth = {
      // Setting day 1 at midnight before subtracting the month gives the first of the previous
      // month.
      cal.set(Calendar.DATE, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      cal.add(Calendar.MONTH, -1)
    }

    def currentMonth = {
      cal.set(Calendar.DATE, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
    }

    def currentDay = {
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
    }

    s match {
      case "second" => now
      case "last second" => now - 1.secondsAsMs
      case "minute" =>
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
      case "last minute" =>
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis - 1.minutesAsMs
      case "hour" => {
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
      }
      case "this hour" => {
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
      }
      case "today" => {
        currentDay
        cal.getTimeInMillis
      }
      case "day" => {
        currentDay
        cal.getTimeInMillis
      }
      case "yesterday" => {
        currentDay
        // Cutting to midnight first and then subtracting a day gives the start of yesterday in the
        // given zone.
        cal.add(Calendar.DATE, -1)
        cal.getTimeInMillis
      }
      case "last day" =>
        currentDay
        cal.add(Calendar.DATE, -1)
        cal.getTimeInMillis
      case "week" =>
        currentWeek
        cal.getTimeInMillis
      case "this week" =>
        currentWeek
        cal.getTimeInMillis
      case "previous_week" =>
        previousWeek
        cal.getTimeInMillis
      case "previous week" =>
        previousWeek
        cal.getTimeInMillis
      case "month" =>
        currentMonth
        cal.getTimeInMillis
      case "this month" =>
        currentMonth
        cal.getTimeInMillis
      case "previous_month" =>
        previousMonth
        cal.getTimeInMillis
      case "previous month" =>
        previousMonth
        cal.getTimeInMillis
      case "year" =>
        cal.set(Calendar.MONTH, 0)
        cal.set(Calendar.DATE, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
      case "this year" =>
        cal.set(Calendar.MONTH, 0)
        cal.set(Calendar.DATE, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.getTimeInMillis
      // Matching is exact and case-sensitive. Unknown text throws a plain IllegalArgumentException
      // rather than InvalidTimeReferenceException.
      case other => throw new IllegalArgumentException("invalid literal timerange \'" + other + "\'")
    }
  }

  /**
   * Only yesterday, last day and the previous-week and previous-month literals end before now: at
   * today's midnight, the current week's start and the first of the current month. Each of those
   * ranges covers one whole unit. Unknown strings raise a MatchError here instead of an
   * IllegalArgumentException.
   */
  def endTime(now: Long, timeZone: TimeZone) = {
    val cal = Calendar.getInstance()
    cal.setTimeZone(timeZone)
    cal.setTimeInMillis(now)

    // Returns the start of the current week, the point where the previous week ends. The two
    // helpers below likewise return the start of the current month and of the current day.
    def previousWeek =  {
      cal.set(Calendar.DAY_OF_WEEK, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      cal.getTimeInMillis
    }

    def previousMonth = {
      cal.set(Calendar.DATE, 1)
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      cal.getTimeInMillis
    }

    def previousDay = {
      cal.set(Calendar.HOUR_OF_DAY, 0)
      cal.set(Calendar.MINUTE, 0)
      cal.set(Calendar.SECOND, 0)
      cal.set(Calendar.MILLISECOND, 0)
      cal.getTimeInMillis
    }

    s match {
      case "second" => now
      case "last second" => now
      case "minute" => now
      case "last minute" => now
      case "hour" => now
      case "this hour" => now
      case "today" => now
      case "day" => now
      case "yesterday" => previousDay
      case "last day" => previousDay
      case "week" => now
      case "this week" => now
      case "previous_week" => previousWeek
      case "previous week" => previousWeek
      case "month" => now
      case "this month" => now
      case "previous_month" => previousMonth
      case "previous month" => previousMonth
      case "year" => now
      case "this year" => now
    }
  }

  /**
   * Gives an upper bound on each literal's range length, using the TimeConstants month and year
   * amounts. Only the eleven strings listed are handled, so aliases such as "this week" or "last
   * second" throw a MatchError.
   */
  def maxDuration() = {
    import com.quavenor.util.time.TimeConstants._
    s match {
      case "second" => 1.secondsAsMs
      case "minute" => 1.minutesAsMs
      case "hour" => 1.hoursAsMs
      case "today" => 1.daysAsMs
      case "day" => 1.daysAsMs
      case "yesterday" => 1.daysAsMs
      case "week" => 1.weeksAsMs
      case "previous_week" => 1.weeksAsMs
      case "month" => 1.monthsAsMs
      case "previous_month" => 1.monthsAsMs
      case "year" => 1.yearsAsMs
    }
  }
}

object LiteralTimeReference {
  /**
   * Holds the same twenty strings that resolve matches, so a string that passes isValidString
   * never reaches resolve's failure case.
   */
  private val timeStrings = List("second", "last second", "minute", "last minute", "hour", "this hour",
      "today", "yesterday", "last day", "day", "week", "this week", "previous_week", "previous week",
      "month", "this month", "previous_month", "previous month", "year", "this year")

  /**
   * The lookup is exact and case-sensitive with no trimming, so " today" and "Today" are rejected.
   */
  def isValidString(s: String) = {
    timeStrings.contains(s)
  }
}
