package com.quavenor.util.bucketing

import java.util.TimeZone

import com.quavenor.util.time.TimeConstants._

import org.joda.time.DateTimeZone

/* Buckets should be aligned according to the time zone offset, in such a way, that
 a bucket should not regard a day that spreads on two days, in regards of the timezone offset,
 as a single day. Instead it should divide this day into two buckets.
 */

/**
 * A BucketingStrategy where buckets are a fixed width, specified by bucketSizeInMillis
 * @param timeRange the BucketingTimeRange
 * @param bucketSizeInMillis the bucket width
 * @param optTimeZone the optional time zone
 */
class FixedBucketSizeBucketingStrategy(timeRange: BucketingTimeRange,
                                       bucketSizeInMillis: Long,
                                       optTimeZone: Option[TimeZone] = None)
  extends BucketingStrategy(timeRange, optTimeZone) {

  // A zero width would make every modulo below throw ArithmeticException.
  if (bucketSizeInMillis <= 0) {
    throw new IllegalArgumentException("bucketSizeInMillis must be greater than 0")
  }

  def bucketSize = bucketSizeInMillis

  def timeBucket(timeStamp: Long): BucketingTimeRange = {
    // Buckets are counted from startTime rather than from epoch. With startTime 5, width 10 and
    // timeStamp 27, the bucket is [25, 35).
    val timeRangeStart = timeStamp - ((timeStamp - startTime) % bucketSizeInMillis)
    val timeRangeEnd = timeRangeStart + bucketSizeInMillis

    BucketingTimeRange(timeRangeStart, timeRangeEnd)
  }

  // The DST sensitive bucket containing the aligned start time, used to shift the aligned buckets
  private val DayFirstBucket = getDSTSensitiveBucketFor(alignedStartTime,
    dstIndependentAlignedStartTime,
    dstIndependentAlignedOffset)

  /**
   * The grid is shifted so that the DST-sensitive bucket holding alignedStartTime starts exactly
   * at alignedStartTime.
   */
  private val dayAlignmentOffset = alignedStartTime - DayFirstBucket.getStartTime
  private val dstIndependentDayAlignedStartTime = dstIndependentAlignedStartTime + dayAlignmentOffset
  /**
   * The zone offset at the shifted grid start becomes the reference that getAdjustedTimeRange
   * measures offset changes against.
   */
  private val dstIndependentDayAlignedOffset = DateTimeZone.forTimeZone(timeZone).getOffset(dstIndependentDayAlignedStartTime)

  def alignedTimeBucket(timeStamp: Long): BucketingTimeRange = {

    if (dstSensitiveBucketsComputations) {
       getDSTSensitiveBucketFor(timeStamp, dstIndependentDayAlignedStartTime, dstIndependentDayAlignedOffset)
    }
    else if (bucketSizeInMillis == 1.daysAsMs) {
      val timeRangeStart = BucketingStrategy.midnightStartOfLocalDay(timeStamp, timeZone)
      val timeRangeEnd = BucketingStrategy.midnightEndOfLocalDay(timeStamp, timeZone)

      BucketingTimeRange(timeRangeStart, timeRangeEnd)
    } else {
      getTimeRangeForTimestamp(timeStamp, alignedStartTime)
    }
  }

  private def getDSTSensitiveBucketFor(timeStamp: Long,
                                       bucketsStartTime: Long,
                                       timezoneOffset: Int): BucketingTimeRange = {

    val intervalBasedBucketsRange = getTimeRangeForTimestamp(timeStamp, bucketsStartTime)

    var timerange = intervalBasedBucketsRange
    var dir = TimeStampDirection.Past
    var counter = 0

    //DST offsets are usually 1 hour, sometimes half an hour and a few times 45 minutes
    //each bucket shift is supposed to shift the bucket in the direction of the timestamp by roughly
    //the amount of the DST offset. The loop is not supposed to iterate more times than the current offset
    do {
      // Pass 0 adjusts the unshifted bucket. Each later pass moves counter widths toward the
      // timestamp, using dir.id of -1 or 1.
      timerange = getAdjustedTimeRange(BucketingTimeRange(
        intervalBasedBucketsRange.getStartTime + dir.id * (counter * bucketSizeInMillis),
        intervalBasedBucketsRange.getEndTime + dir.id * (counter * bucketSizeInMillis)),
        timezoneOffset)

      dir = getTimeStampDirection(timeStamp, timerange)
      counter = counter + 1
    } while (dir != TimeStampDirection.WithinRange && counter < timeZone.getDSTSavings())
    timerange
  }

  private def getTimeRangeForTimestamp(timeStamp: Long, bucketsStartTime: Long): BucketingTimeRange = {

    // Adding the width before the second modulo keeps the remainder in [0, width) when timeStamp
    // precedes bucketsStartTime. With start 5, width 10 and timeStamp 2, the bucket is [-5, 5).
    val timeRangeStart: Long = timeStamp -
      ((((timeStamp - bucketsStartTime) % bucketSizeInMillis) + bucketSizeInMillis) % bucketSizeInMillis)
    val timeRangeEnd: Long = timeRangeStart + bucketSizeInMillis
    BucketingTimeRange(timeRangeStart, timeRangeEnd)
  }

  private def getAdjustedTimeRange(inputTimeRange: BucketingTimeRange, startOffset: Int): BucketingTimeRange = {
    // Each bound moves by startOffset minus the zone offset 1001 ms before that bound.
    BucketingTimeRange(
      inputTimeRange.getStartTime + startOffset - DateTimeZone.forTimeZone(timeZone).getOffset(inputTimeRange.getStartTime - 1001),
      inputTimeRange.getEndTime + startOffset - DateTimeZone.forTimeZone(timeZone).getOffset(inputTimeRange.getEndTime - 1001))
  }

  private def getTimeStampDirection(timestamp: Long, timeRange: BucketingTimeRange): TimeStampDirection.TimeStampDirection = {
    if (timestamp < timeRange.getStartTime) TimeStampDirection.Past
    else if (timestamp < timeRange.getEndTime) TimeStampDirection.WithinRange
    else TimeStampDirection.Future
  }
}

/**
 * Ids double as the step sign at the loop in getDSTSensitiveBucketFor.
 */
object TimeStampDirection extends Enumeration {
  type TimeStampDirection = Value
  val Past = Value(-1)
  val WithinRange = Value(0)
  val Future = Value(1)
}
