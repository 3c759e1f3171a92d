/*
 * Checks how each bucketing strategy splits a BucketingTimeRange into buckets, with the results
 * written as (start, end) pairs, newest first. The cases cover simple, fixed-size, fixed-count,
 * dual-window and rounded strategies, then the rules for empty ranges, zero sizes, the choice of a
 * rounded bucket length, time-zone alignment and in-place intersection.
 */
package com.quavenor.util.bucketing

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BucketingJobsTest {
  /**
   * Turns the ranges into tuples, so whole bucket lists compare by value.
   */
  private def bounds(ranges: Seq[BucketingTimeRange]) = ranges.map(r => (r.getStartTime, r.getEndTime)).toList

  @Test def eachStrategySplitsARange(): Unit = {
    // Splitting 0 to 10000 into steps of 3000 gives four buckets, and the newest runs to 12000,
    // past the range end.
    assertEquals(List((9000L, 12000L), (6000L, 9000L), (3000L, 6000L), (0L, 3000L)),
      bounds(new SimpleBucketingStrategy(BucketingTimeRange(0, 10000), 3000).allBuckets))
    val fixed = new FixedBucketSizeBucketingStrategy(BucketingTimeRange(5, 40), 10)
    // The buckets are aligned to the range start 5, so 27 falls in 5 + 2 * 10 = 25 up to 35.
    assertEquals(List((25L, 35L)), bounds(Seq(fixed.timeBucket(27))))
    assertEquals(List((35L, 45L), (25L, 35L), (15L, 25L), (5L, 15L)), bounds(fixed.allBuckets))
    // 100 ms split into 4 buckets gives 25 each.
    assertEquals(25L, new FixedNumBucketsBucketingStrategy(BucketingTimeRange(0, 100), 4).bucketSize)
    assertEquals(List((90000L, 120000L)), bounds(Seq(new DualWindowBucketingStrategy(60000, 90000, BucketingTimeRange(0, 1)).timeBucket(100000))))
    val rounded = new RoundedBucketSizeBucketingStrategy(BucketingTimeRange(100000, 700000), 2)
    // 600000 ms over 2 buckets gives 300000. The buckets are aligned to multiples of 300000, so
    // 150000 falls in 0 to 300000, which is clipped to the range start 100000. The last bucket is
    // likewise clipped to 700000.
    assertEquals(300000L, rounded.bucketSize)
    assertEquals(List((100000L, 300000L)), bounds(Seq(rounded.timeBucket(150000))), "the bucket is clipped to the whole range")
    assertEquals(List((600000L, 700000L), (300000L, 600000L), (100000L, 300000L)), bounds(rounded.allBuckets))
  }

  @Test def bucketRules(): Unit = {
    // A range whose end is before its start yields no buckets, and a bucket size of 0 is rejected.
    assertEquals(Nil, new SimpleBucketingStrategy(BucketingTimeRange(10, 0), 3).allBuckets)
    assertThrows(classOf[IllegalArgumentException], () => new FixedBucketSizeBucketingStrategy(BucketingTimeRange(0, 1), 0))
    // 6 h over 100 buckets is 216000 ms each, which is rounded up to a 5-minute bucket. 10 days
    // over 10 buckets gives a day, and 100 days over 10 gives 10 days, which is rounded to a week.
    assertEquals(DurationBasedBucket(5 * 60 * 1000), RoundedBucketSizeBucketingStrategy.desiredBucket(BucketingTimeRange(0, 6 * 3600000L), 100))
    assertEquals(DailyBucket, RoundedBucketSizeBucketingStrategy.desiredBucket(BucketingTimeRange(0, 10 * 86400000L), 10))
    assertEquals(WeeklyBucket, RoundedBucketSizeBucketingStrategy.desiredBucket(BucketingTimeRange(0, 100 * 86400000L), 10))
    // With one bucket and a day cut-off longer than the range, the single bucket covers the whole
    // range.
    val tooFew = new RoundedBucketSizeBucketingStrategy(BucketingTimeRange(0, 100 * 86400000L), 1, dayBucketCutOffRange = 200 * 86400000L)
    assertEquals(List((0L, 100 * 86400000L)), bounds(Seq(tooFew.timeBucket(5))), "too few buckets give the whole range")
    val utc = java.util.TimeZone.getTimeZone("UTC")
    val daily = new RoundedBucketSizeBucketingStrategy(BucketingTimeRange(0, 10 * 86400000L), 10, Some(utc))
    // With UTC the daily buckets start at UTC midnights, so 86400005 falls in day 1.
    assertEquals(List((86400000L, 2 * 86400000L)), bounds(Seq(daily.timeBucket(86400000L + 5))))
    val range = BucketingTimeRange(0, 10)
    // intersectWith changes the range itself to the overlap 5 to 10.
    range.intersectWith(BucketingTimeRange(5, 20))
    assertEquals(List((5L, 10L)), bounds(Seq(range)))
  }
}
