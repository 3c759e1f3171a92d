package com.quavenor.util.bucketing

import java.util.{Calendar, TimeZone}

import com.quavenor.util.log.Logging
import org.joda.time.DateTimeZone

/**
 * Class to help with time bucketing. Note that we align all to the
 * start time, which means that bucket boundaries actually don't happen
 * at a 24 hr boundary, and leads to some quirkiness that we need to
 * correct for around daylight saving time.
 */
abstract class BucketingStrategy(timeRange: BucketingTimeRange, optTimeZone: Option[TimeZone]) extends Logging {
  def startTime: Long = timeRange.getStartTime

  def endTime: Long = timeRange.getEndTime

  def timeZone: TimeZone = optTimeZone.getOrElse(TimeZone.getDefault)

  /**
   * These steps run during construction, so overrides of startTime or timeZone must not rely on
   * subclass fields.
   */
  private val cal = Calendar.getInstance(timeZone)
  cal.setTimeInMillis(startTime)
  cal.set(Calendar.MILLISECOND, 0)
  cal.set(Calendar.SECOND, 0)
  cal.set(Calendar.MINUTE, 0)
  cal.set(Calendar.HOUR_OF_DAY, 0)

  // Local midnight of the day the start time falls in.
  protected val alignedStartTime: Long = cal.getTimeInMillis

  private val toYearStartCal = Calendar.getInstance(timeZone)
  toYearStartCal.setTimeInMillis(startTime)
  toYearStartCal.set(Calendar.MILLISECOND, 0)
  toYearStartCal.set(Calendar.SECOND, 0)
  toYearStartCal.set(Calendar.MINUTE, 0)
  toYearStartCal.set(Calendar.HOUR_OF_DAY, 0)
  // Day 0 of the year, i.e. the last day of the previous year.
  toYearStartCal.set(Calendar.DAY_OF_YEAR, 0)

  protected val dstIndependentAlignedStartTime: Long = toYearStartCal.getTimeInMillis

  /**
   * The zone offset in ms at that fixed point of the year, so one offset is used for the whole
   * range.
   */
  protected val dstIndependentAlignedOffset: Int =
    DateTimeZone.forTimeZone(timeZone).getOffset(dstIndependentAlignedStartTime)

  protected val dstSensitiveBucketsComputations: Boolean = timeZone.observesDaylightTime

  /**
   * Compute the range of the bucket that contains a time (in ms).
   */
  def timeBucket(timeStamp: Long): BucketingTimeRange

  /**
   * Compute the range of the bucket that contains a time (in ms), with bucket
   * starts aligned to the midnight hour of the local start time.
   */
  def alignedTimeBucket(timeStamp: Long): BucketingTimeRange

  /**
   * Returns the BucketingTimeRanges used for bucketing a range of time,
   * the latest bucket first.
   */
  private def buckets(timeRange: BucketingTimeRange): List[BucketingTimeRange] =
    // An empty or inverted range yields no buckets.
    if (timeRange.getStartTime >= timeRange.getEndTime) {
      List.empty
    } else {
      val nextBucket = timeBucket(timeRange.getStartTime)
      // timeBucket must return a bucket ending after the given start, or this never reaches the
      // base case; recursion depth equals the bucket count.
      buckets(new BucketingTimeRange(nextBucket.getEndTime, timeRange.getEndTime)) ++ List(nextBucket)
    }

  /**
   * Lazy so that timeBucket, defined in a subclass, runs only after that subclass is initialized.
   */
  lazy val allBuckets: List[BucketingTimeRange] = buckets(timeRange)
}

object BucketingStrategy {
  def midnightStartOfLocalDay(time: Long, timeZone: TimeZone): Long = {
    val cal = Calendar.getInstance(timeZone)
    cal.setTimeInMillis(time)
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.getTimeInMillis
  }

  def midnightEndOfLocalDay(time: Long, timeZone: TimeZone): Long = {
    val cal = Calendar.getInstance(timeZone)
    cal.setTimeInMillis(time)
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MINUTE, 0)
    // A lenient Calendar rolls hour 24 over to midnight of the next local day.
    cal.set(Calendar.HOUR_OF_DAY, 24)
    cal.getTimeInMillis
  }

}
