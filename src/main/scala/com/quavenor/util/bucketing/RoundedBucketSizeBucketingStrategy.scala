package com.quavenor.util.bucketing

import com.netflix.config.scala.DynamicProperties
import java.util.TimeZone
import java.time.{Instant, ZonedDateTime, LocalTime, DayOfWeek}
import com.quavenor.util.CountingThrottler
import java.time.temporal.TemporalAdjusters

object RoundedBucketSizeBucketingStrategy extends DynamicProperties {
  /**
    * The strategy will use duration based buckets up to 1 Hour of bucket size (inclusive)
    * Beyond which daily or weekly will be used.
    */
  private val durationBasedBuckets = Seq(1 * 1000, 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 15 * 60 * 1000, 1 * 60 * 60 * 1000)

  /**
   * Read once when the object initialises, so later changes to the property do not affect this
   * default.
   */
  private val DefaultDayCutoff = dynamicLongProperty("util.bucketing.rounded.day_cutoff", 90 * 24 * 60 * 60 * 1000L).get

  def desiredBucket(timeRange: BucketingTimeRange, maxBuckets: Long, dayCutoffRange: Long = DefaultDayCutoff): BucketType = {
    val range = timeRange.getEndTime - timeRange.getStartTime

    // maxBuckets is a Long, so the product is computed in Long and does not overflow Int.
    if (range <= (maxBuckets * durationBasedBuckets.last)) {
      val bucketSize = range / maxBuckets

      // Always finds a size: the branch keeps range / maxBuckets at or below one hour, the last
      // entry. For example, a 6-hour range with 100 buckets gives 216000 ms, which rounds up to 5
      // minutes. Integer division truncates first.
      DurationBasedBucket(durationBasedBuckets.find(_ >= bucketSize).get)
    } else {
      // With the default cutoff, ranges up to 90 days get daily buckets and longer ones get weekly
      // buckets.
      if (range <= dayCutoffRange) {
        DailyBucket
      } else {
        WeeklyBucket
      }
    }
  }
}

/**
  * Buckets points based on provided time range and num buckets. Returns fixed time ranges to facilitate caching.
  */
class RoundedBucketSizeBucketingStrategy(timeRange: BucketingTimeRange,
    numBuckets: Int, optTimeZone: Option[TimeZone] = None,
    dayBucketCutOffRange: Long = RoundedBucketSizeBucketingStrategy.DefaultDayCutoff)
  extends FixedNumBucketsBucketingStrategy(timeRange, numBuckets) {

  /**
    * Bucket type picked from the time range and the number of buckets.
    */
  private val bucketType: BucketType = RoundedBucketSizeBucketingStrategy.desiredBucket(timeRange,
    numBuckets, dayBucketCutOffRange)

  override def bucketSize = bucketType.bucketSize

  protected def desiredBucketSize = bucketSize

  private val throttler = new CountingThrottler(1)

  override def timeBucket(timeStamp: Long): BucketingTimeRange = {
    val whole = new BucketingTimeRange(startTime, endTime)
    val wholeRange = whole.getEndTime - whole.getStartTime

    // Falls back to one bucket covering the whole range. The zero check also keeps the modulo in
    // noTimeZoneTimeBucket0 from dividing by zero.
    if (bucketSize == 0 || numBuckets * bucketSize < wholeRange) {
      // Throttled, so a bad configuration does not flood the log with one warning per timestamp.
      throttler.throttle(warn(s"Not sufficient buckets to contains the range. Range: $wholeRange, Buckets: $numBuckets"))
      return whole
    }

    val range = timeBucket0(timeStamp)

    range.intersectWith(whole)
    range
  }

  override def alignedTimeBucket(t: Long) = timeBucket(t)

  /**
    * When no time zone is specified, the buckets are aligned with epoch
    */
  protected def noTimeZoneTimeBucket0(timeStamp: Long): BucketingTimeRange = {
    val start = timeStamp - (timeStamp % bucketSize)
    new BucketingTimeRange(start, start + bucketSize)
  }

  /**
    * When time zone is specified, we align buckets that go into daily/weekly buckets with time zone boundaries.
    *
    * It still aligns hour and minute buckets with epoch.
    */
  protected def timeBucket0(timeStamp: Long): BucketingTimeRange =
    if (optTimeZone.isDefined) bucketType.timeBucket(optTimeZone.get, timeStamp)
    else noTimeZoneTimeBucket0(timeStamp)
}

sealed trait BucketType {
  def timeBucket(optTimeZone: TimeZone, timeStamp: Long): BucketingTimeRange

  def bucketSize: Long
}

case object DailyBucket extends BucketType {
  override def timeBucket(timeZone: TimeZone, timeStamp: Long): BucketingTimeRange = {
    val zoneId = timeZone.toZoneId
    // get the timestamp in current time zone
    val zoneTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeStamp), zoneId)

    // get start and end of day, which is midnight (00:00:00)
    val dayStart = ZonedDateTime.of(zoneTime.toLocalDate, LocalTime.MIN, zoneId)
    // Uses the next date's midnight, so days that change daylight saving time are 23 or 25 hours
    // long.
    val dayEnd = ZonedDateTime.of(zoneTime.toLocalDate.plusDays(1), LocalTime.MIN, zoneId)

    new BucketingTimeRange(dayStart.toInstant.toEpochMilli, dayEnd.toInstant.toEpochMilli)
  }

  /**
   * Nominal size only: zoned daily buckets can differ around daylight saving changes.
   */
  override def bucketSize = 24 * 60 * 60 * 1000L
}

case class DurationBasedBucket(bucketSize: Long) extends BucketType {
  override def timeBucket(optTimeZone: TimeZone, timeStamp: Long): BucketingTimeRange = {
    val start = timeStamp - (timeStamp % bucketSize)
    new BucketingTimeRange(start, start + bucketSize)
  }
}

case object WeeklyBucket extends BucketType {
  override def timeBucket(timeZone: TimeZone, timeStamp: Long): BucketingTimeRange = {
    val zoneId = timeZone.toZoneId
    // get the timestamp in current time zone
    val zoneTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeStamp), zoneId)

    // Roll back to the date of previous Monday
    val weekStartDate = zoneTime.toLocalDate.`with`(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    // get start of the week
    val weekStart = ZonedDateTime.of(weekStartDate, LocalTime.MIN, zoneId)
    // add 7 days to weekstart to get end of the week
    val weekEnd = ZonedDateTime.of(weekStartDate.plusDays(7), LocalTime.MIN, zoneId)

    // previousOrSame keeps a Monday in its own week. The week spans local midnights, so it is not
    // always exactly seven times 24 hours.
    new BucketingTimeRange(weekStart.toInstant.toEpochMilli, weekEnd.toInstant.toEpochMilli)
  }

  override def bucketSize = 7 * 24 * 60 * 60 * 1000L
}
