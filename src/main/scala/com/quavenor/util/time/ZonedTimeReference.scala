/*
 * Parses date-time strings written in any of a fixed list of Joda patterns and turns them into
 * epoch milliseconds in a chosen time zone. The companion object builds one formatter that tries
 * every pattern as an alternative, and the case class checks its string against that formatter
 * when it is built. After that, resolve and endTime give the same instant, because the string
 * alone fixes it and the current time is not used.
 */
package com.quavenor.util.time

import com.quavenor.util.log.Logging
import java.util.TimeZone
import org.joda.time.DateTimeZone.forTimeZone

import org.joda.time.format.{DateTimeFormat, DateTimeFormatterBuilder, DateTimeParser}
import org.joda.time.{DateTime, DateTimeZone}

object ZonedTimeReference {
  /**
   * Gives true only when some pattern parses the whole string; any exception thrown while parsing
   * becomes false.
   */
  def isValidZonedTime(dateTimeString: String): Boolean = {
    try {
      DateTime.parse(dateTimeString, allPossibleFormats)
      true
    } catch {
      case _: Exception => false
    }
  }

  /**
   * The year used for patterns that lack one is taken from the current date in the given zone.
   */
  def resolveZonedTime(dateTimeString: String, zone: TimeZone = TimeZone.getDefault):  Long = {
    val dateTimeZone: DateTimeZone = forTimeZone(zone)

    // Get the current year in the same time zone as the datetime string
    val currentYear = new DateTime().withZone(dateTimeZone).getYear

    // withZoneRetainFields keeps the parsed field values and ties them to the given zone. So
    // "03-15 10:00" read in a zone at UTC+2 becomes 10:00 local on March 15 of this year, which is
    // 08:00 UTC.
    DateTime.parse(dateTimeString, allPossibleFormats.withDefaultYear(currentYear))
      .withZoneRetainFields(dateTimeZone)
      .getMillis
  }

  private def getParser(dateTimeFormat: String): DateTimeParser =
    DateTimeFormat.forPattern(dateTimeFormat).getParser

  /**
   * This is a def so that it reads dateTimeFormats at call time, after object setup; each call
   * builds a new formatter.
   */
  private def allPossibleFormats =
    new DateTimeFormatterBuilder().append(null, dateTimeFormats).toFormatter

  private val formatsLegacy = List(
      "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd HH:mm",
      "yyyy-MM-dd",
      "MM-dd HH:mm:ss.SSS",
      "MM-dd HH:mm:ss",
      "MM-dd HH:mm",
      "MM-dd",
      "yyyy/MM/dd HH:mm:ss.SSS",
      "yyyy/MM/dd HH:mm:ss",
      "yyyy/MM/dd HH:mm",
      "yyyy/MM/dd",
      "MM/dd HH:mm:ss.SSS",
      "MM/dd HH:mm:ss",
      "MM/dd HH:mm",
      "MM/dd",
      "MM/dd/yyyy hh:mm:ss a",
      "MM/dd/yyyy HH:mm:ss",
      "MM-dd-yyyy HH:mm:ss",
      "MM/dd/yyyy",
      "HH:mm",
      "yyyy-MM-dd'T'HH:mm:ss*SSSZZZZ",
      "yyyy MMM dd HH:mm:ss.SSS zzz",
      "MMM dd HH:mm:ss ZZZZ yyyy",
      "dd/MMM/yyyy:HH:mm:ss ZZZZ",
      "MMM dd, yyyy hh:mm:ss a",
      "MMM dd yyyy HH:mm:ss",
      "MMM dd HH:mm:ss yyyy",
      "MMM dd HH:mm:ss ZZZZ",
      "MMM dd HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm:ssZZZZ",
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd HH:mm:ss ZZZZ",
      "yyyy-MM-dd HH:mm:ssZZZZ",
      "yyyy-MM-dd HH:mm:ss,SSS",
      "yyyy/MM/dd*HH:mm:ss",
      "yyyy MMM dd HH:mm:ss.SSS*zzz",
      "yyyy MMM dd HH:mm:ss.SSS",
      "yyyy-MM-dd HH:mm:ss,SSSZZZZ",
      "yyyy-MM-dd HH:mm:ss.SSS",
      "yyyy-MM-dd HH:mm:ss.SSSZZZZ",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd*HH:mm:ss:SSS",
      "yyyy-MM-dd*HH:mm:ss",
      "yy-MM-dd HH:mm:ss,SSS ZZZZ",
      "yy-MM-dd HH:mm:ss,SSS",
      "yy-MM-dd HH:mm:ss",
      "yy/MM/dd HH:mm:ss",
      "yyMMdd HH:mm:ss",
      "yyyyMMdd HH:mm:ss.SSS",
      "MM/dd/yy*HH:mm:ss",
      "MM/dd/yyyy*HH:mm:ss",
      "MM/dd/yyyyHH:mm:ssSSS",
      "MM/dd/yy HH:mm:ss ZZZZ",
      "MM/dd/yyyy HH:mm:ss ZZZZ",

      // a few more reduced resolution ones..
      "HH:mm:ss.SSS",
      "HH:mm:ss,SSS",
      "dd/MMM HH:mm:ss,SSS",
      "dd/MMM/yyyy:HH:mm:ss",
      "dd/MMM/yyyy HH:mm:ss",
      "dd-MMM-yyyy HH:mm:ss",
      "dd-MMM-yyyy HH:mm:ss.SSS",

      "dd MMM yyyy HH:mm:ss",
      "dd MMM yyyy HH:mm:ss*SSS",

      // formats missing year... what should we do with these?
      "MMdd_HH:mm:ss",
      "MMdd_HH:mm:ss.SSS",

      "MM/dd/yyyy hh:mm:ss a:SSS",
      "MM/dd/yyyy hh:mm:ss a")

  /**
   * Builds one parser per pattern, in list order, so it must come after formatsLegacy. A malformed
   * pattern would throw while the object is being set up.
   */
  private val dateTimeFormats = formatsLegacy.map{dateTimeFormat => getParser(dateTimeFormat)}.toArray
}

case class ZonedTimeReference(s: String) extends TimeReference with Logging {
  // An unparseable string makes construction fail with IllegalArgumentException.
  require(ZonedTimeReference isValidZonedTime s, s"Invalid zoned time string, $s")

  /**
   * now is ignored, and the result depends only on s and the zone.
   */
  override def resolve(now: Long, timezone: TimeZone): Long = ZonedTimeReference.resolveZonedTime(s, timezone)

  override def endTime(now: Long, timeZone: TimeZone): Long = ZonedTimeReference.resolveZonedTime(s, timeZone)

  override def isZonedTime: Boolean = true
}
