package com.quavenor.util.bucketing

/**
 * A bucket's time range in ms, from start up to end. Start <= end is not checked: empty and
 * inverted ranges are built and tested for by the strategies.
 */
class BucketingTimeRange(private var start: Long, private var end: Long) {
  def getStartTime: Long = start

  def getEndTime: Long = end

  /**
   * Narrows this range in place to the part it shares with other.
   */
  def intersectWith(other: BucketingTimeRange): Unit = {
    start = math.max(start, other.getStartTime)
    end = math.min(end, other.getEndTime)
  }

  override def toString: String = s"BucketingTimeRange($start, $end)"
}

object BucketingTimeRange {
  def apply(start: Long, end: Long): BucketingTimeRange = new BucketingTimeRange(start, end)
}
