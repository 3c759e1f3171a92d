/*
 * Models a closed range of Long values that includes both ends, with helpers for containment,
 * overlap, distance, expansion, intersection and splitting. The companion object holds fixed
 * ranges and cuts a span into equal pieces. Every instance passes the start <= end check, so a
 * derived range with inverted bounds throws IllegalArgumentException instead of being empty.
 */
package com.quavenor.util.time

import org.apache.commons.lang3.builder.HashCodeBuilder

import scala.concurrent.duration.Duration

final class TimeRange (val start:Long, val end:Long) {
  require(start <= end, "start value " + start + " needs to be less or equal end value " + end)

  def contains(p:Long): Boolean = p >= start && p <= end
  def contains(i:TimeRange): Boolean = contains(i.start) && contains(i.end)
  /**
   * The ranges overlap when either one has an endpoint inside the other, which also covers one
   * range nested in the other.
   */
  def overlaps(i:TimeRange): Boolean = i.contains(start) || i.contains(end) || this.contains(i.start) || this.contains(i.end)

  def expand(p:Long): TimeRange = TimeRange(math.min(start, p), math.max(end, p))
  def expand(i:TimeRange): TimeRange = this.expand(i.start).expand(i.end)

  def distanceTo(i:TimeRange):Long = {
    // Each difference is halved before the two are added, so odd differences lose a half: [0,3] to
    // [1,6] gives 0 + 1 = 1.
    math.abs(i.start - start)/2 + math.abs(i.end - end)/2
  }

  def distanceTo(p:Long):Long = {
    if (contains(p))
      0
    else if (p <= start )
      start - p
    else
      p - end
  }

  /**
   * For disjoint ranges the max start exceeds the min end, so the require check throws.
   */
  def intersection(i: TimeRange): TimeRange = TimeRange(math.max(start, i.start),math.min(end,i.end))

  def center:Long = start + (end-start)/2

  def length: Long =  math.abs(end - start)

  override def equals(other: Any): Boolean =  other match {
    case t:TimeRange => (t.start == start && t.end == end)
    case _ => false
  }

  override def hashCode(): Int = new HashCodeBuilder().append(start).append(end).toHashCode

  override def toString(): String = {
    "TimeRange(" + start + ", " + end + ")"
  }

  /**
   * Returns the [[TimeRange]] that starts at [end - interval] and ends at end. Also returns the remaining [TimeRange]
   * that starts at [start] and ends at [end - interval], if that one is not empty.
   */
  def cutOffLastInterval(interval: Long): (Option[TimeRange], TimeRange) = {
    // For [0,10] with interval 4, mark is 6, giving (Some([0,6]), [6,10]); with interval 20, mark
    // is -10, giving (None, [0,10]).
    val mark = end - interval
    val beforeMark =  if (mark > start) Some(TimeRange(start, mark)) else None
    val afterMark = TimeRange (math.max(mark, start), end)
    (beforeMark, afterMark)
  }

  /**
   * Returns the [[TimeRange]] that starts at [start, start + interval]. Also returns the remaining [TimeRange] that
   * starts at [start + interval, end]
   */
  private[time] def cutOffFirstInterval(interval: Long): (TimeRange, Option[TimeRange]) = {
    // For [0,10] with interval 4 this gives ([0,4], Some([4,10])); with interval 15 it gives
    // ([0,10], None).
    val mark = start + interval
    val afterMark = if (mark < end) Some(TimeRange(mark , end)) else None
    val beforeMark = TimeRange(start, math.min(mark, end))
    (beforeMark, afterMark)
  }

  def getDuration = end - start

  def trimStartOpt(minStart: Long): Option[TimeRange] = {
    // None only when minStart lies past end; otherwise start is raised to minStart if needed.
    if (minStart <= end) Some(TimeRange(math.max(start, minStart), end)) else None
  }
}

object TimeRange {
  def apply(start:Long,  end:Long): TimeRange = new TimeRange(start, end)
  val AllTime = TimeRange(0L, Long.MaxValue)
  val Max = TimeRange(Long.MinValue, Long.MaxValue)
  val Null = TimeRange(0L, 0L)

  def partitionTimeRange(startTime: Long, endTime: Long, duration: Duration): Seq[TimeRange] = {
    require(duration.toMillis > 0, "Duration must be greater than 0")

    require(startTime <= endTime, "Start time must be less than or equal to end time")

    // A duration that covers the whole span gives a single range.
    if (duration.toMillis >= (endTime - startTime)) {
      List(TimeRange(startTime, endTime))
    } else {
      // For 0 to 25 with 10 ms: [0,10], [10,20], then the remainder [20,25]. Neighbouring pieces
      // share their boundary value.
      val numPartitions = ((endTime - startTime) / duration.toMillis).toInt
      val partitions = (0 until numPartitions).map { i =>
        TimeRange(startTime + i * duration.toMillis, startTime + (i + 1) * duration.toMillis)
      }
      if (startTime + (numPartitions * duration.toMillis) < endTime) {
        partitions :+ TimeRange(startTime + (numPartitions * duration.toMillis), endTime)
      } else {
        partitions
      }
    }
  }
}
