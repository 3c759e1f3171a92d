package com.quavenor.util.bucketing

/**
 * This bucketing strategy converts timestamp into buckets simply by using a modulo of the time. This strategy
 * is useful if you wish to snap all your timeseries into arbitrary buckets. For example you could generate hour
 * snapped buckets by passing in 3600 * 1000 as the bucketSizeInMillis argument as seen below
 *
 * {{{
 *   val bucketingStrategy = new SimpleBucketingStrategy(BucketingTimeRange(0, Long.MaxValue), 3600 * 1000)
 * }}}
 *
 * @param timeRange the BucketingTimeRange
 * @param bucketSizeInMillis the bucket size in millisecs
 */
class SimpleBucketingStrategy(timeRange: BucketingTimeRange, bucketSizeInMillis: Long)
  extends BucketingStrategy(timeRange, None) {

  /**
   * Both methods give the same buckets. timeRange plays no part in the alignment.
   */
  override def timeBucket(timeStamp: Long): BucketingTimeRange = {
    alignedTimeBucket(timeStamp)
  }

  override def alignedTimeBucket(timeStamp: Long): BucketingTimeRange = {
    // Buckets align to epoch. With width 3600000 and timeStamp 5400000, the bucket is [3600000,
    // 7200000).
    val bucket = timeStamp - (timeStamp % bucketSizeInMillis)
    BucketingTimeRange(bucket, bucket + bucketSizeInMillis)
  }
}
