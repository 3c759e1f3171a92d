package com.quavenor.util.bucketing

/**
 * This strategy returns a bucketing time range that remains constant over a period and
 * corresponds to the common bucketing time range between the buckets of the two windows
 * @param firstBucketWidth the first window length in millisecs
 * @param secondBucketWidth the second window length in millisecs
 * @param timeRange the BucketingTimeRange
 */
class DualWindowBucketingStrategy(firstBucketWidth: Long,
                                  secondBucketWidth: Long,
                                  timeRange: BucketingTimeRange)
  extends BucketingStrategy(timeRange, None) {
  /**
   * Returns the overlap of the two buckets that contain timeStamp. For widths 60000 and 90000 and
   * timeStamp 100000, the buckets start at 60000 and 90000, so the result is [90000, 120000).
   */
  def timeBucket(timeStamp: Long): BucketingTimeRange = {
    val firstBucketStart = generateStartTime(timeStamp, firstBucketWidth)
    val secondBucketStart = generateStartTime(timeStamp, secondBucketWidth)
    BucketingTimeRange(
      Math.max(firstBucketStart, secondBucketStart),
      Math.min(firstBucketStart + firstBucketWidth, secondBucketStart + secondBucketWidth))
  }

  def alignedTimeBucket(timeStamp: Long): BucketingTimeRange = timeBucket(timeStamp)

  /**
   * Rounds time down to a multiple of bucketWidth.
   */
  @inline
  private def generateStartTime(time: Long, bucketWidth: Long) = (time / bucketWidth) * bucketWidth
}
