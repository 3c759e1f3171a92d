/*
 * Half-open range [startMillis, endMillis) that can shift both bounds by the same amount and
 * convert to BucketingTimeRange; no ordering of the bounds is checked.
 */
package com.quavenor.util.time

import com.quavenor.util.bucketing.BucketingTimeRange

// open ended time range
case class TimeRangeOpenEnd(startMillis: Long, endMillis: Long) {
  def toJavaTimerange: BucketingTimeRange = {
    new BucketingTimeRange(startMillis, endMillis)
  }

  def length: Long = endMillis - startMillis

  def contains(time: Long): Boolean = {
    time >= startMillis && time < endMillis
  }

  def add(increment: Long): TimeRangeOpenEnd = {
    copy(startMillis = startMillis + increment, endMillis = endMillis + increment)
  }
}
