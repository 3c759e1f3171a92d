package com.quavenor.util.bucketing

/**
 * A BucketingStrategy strategy where the number of buckets is fixed, specified by numBuckets
 * @param timeRange the BucketingTimeRange
 * @param numBuckets the number of buckets to use
 */
class FixedNumBucketsBucketingStrategy(timeRange: BucketingTimeRange, numBuckets: Int)
  extends FixedBucketSizeBucketingStrategy(timeRange,
    Math.max(((timeRange.getEndTime - timeRange.getStartTime) / numBuckets), 1))
