package com.quavenor.util.time

/**
 * Int amounts of time as milliseconds, each computed in Long. A month and a year are their longest
 * calendar lengths (31 and 366 days), as LiteralTimeReference.maxDuration bounds a range by them.
 */
object TimeConstants {
  implicit class IntTimeConstants(val amount: Int) extends AnyVal {
    def milliseconds: Long = amount.toLong
    def secondsAsMs: Long = amount * 1000L
    def minutesAsMs: Long = amount * 60L * 1000L
    def hoursAsMs: Long = amount * 60L * 60L * 1000L
    def daysAsMs: Long = amount * 24L * 60L * 60L * 1000L
    def weeksAsMs: Long = amount * 7L * 24L * 60L * 60L * 1000L
    def monthsAsMs: Long = amount * 31L * 24L * 60L * 60L * 1000L
    def yearsAsMs: Long = amount * 366L * 24L * 60L * 60L * 1000L
  }
}
