package com.quavenor.util.time

import com.quavenor.util.log.Logging

import scala.util.Try

trait TimeFormats extends TimeSource with Logging {
  /**
   * Milliseconds elapsed since start.
   */
  def ago(start: Long): Long = now - start

  /**
   * A period in ms, given as plain millis ("300000") or in the terse units of a relative time
   * reference ("5m", "1h30m"). None when neither reads the value.
   */
  def parseTersePeriod(s: String, now: Long): Option[Long] =
    Try(s.trim.toLong).orElse(Try(RelativeTimeReference.parseRelativeTime(s))).toOption
}
