package com.quavenor.util.time

import org.joda.time.Interval

/**
 * An ordering of intervals by their start.
 */
trait IntervalOrdering[T <: Interval] extends Ordering[T] {
  /**
   * Only starts are compared, so intervals with equal starts compare as 0 whatever their ends.
   */
  def compare(x: T, y: T): Int = {
    if (x.getStart.isBefore(y.getStart)) {
      -1
    } else if (y.getStart.isBefore(x.getStart)) {
      1
    } else {
      0
    }
  }
}
