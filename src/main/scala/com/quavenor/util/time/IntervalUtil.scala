package com.quavenor.util.time

import com.quavenor.util.bucketing.BucketingStrategy
import com.quavenor.util.graph.GraphUtil
import com.quavenor.util.time.TimeConstants._
import org.joda.time.{DateTime, Duration, Interval}
import java.util.TimeZone

import scala.annotation.tailrec
import scala.collection.SortedMap

/**
 * Utility for handling joda time Intervals.
 */
object IntervalUtil {
  /**
   * The SortedMap in minimalIntervalsThatOverlapAll and sorted in covered and intervalUnion pick
   * up this Ordering implicitly.
   */
  implicit val intervalOrdering = IntervalStartOrdering

  /**
   * The epoch; segmentGuess aligns segments to multiples of granularity counted from here.
   */
  val origin = new DateTime(0)

  def max(x: DateTime, y: DateTime) = if (x isAfter y) x else y
  def min(x: DateTime, y: DateTime) = if (x isBefore y) x else y

  /**
   * cursor is the end of the contiguous span covered from the target start. Once result is false
   * it stays false.
   */
  case class Coverage(cursor: DateTime, result: Boolean)

  /**
   * Returns the duration covered in a sequence of intervals. The intervals may overlap or contain
   * duplicates.
   *
   * @param covering A sequence of intervals
   * @return Total duration covered, in milliseconds
   */
  def durationCoveredMillis(covering: Seq[Interval]): Long = {
    // lastEndPoint is the furthest end seen so far, and each interval adds only its part beyond
    // it. Example: sorted [0,10), [2,4), [5,15), [20,25) add 10, 0, 5 and 5, for a total of 20.
    covering.sortWith(_.getStartMillis < _.getStartMillis).foldLeft(0L, 0L) {
      case ((coverage, lastEndPoint), interval) =>
        (coverage + Math.max(interval.getEndMillis, lastEndPoint) - Math.max(interval.getStartMillis, lastEndPoint), Math.max(interval.getEndMillis, lastEndPoint))
    }._1
  }

  /**
   * Finds the intersection of two intervals, returning None if there is no overlap.
   *
   * @param int1 first interval
   * @param int2 second interval
   * @return Option with the intersection inteval, or None
   */
  def intervalIntersection(int1: Interval, int2: Interval): Option[Interval] = {
    // start <= end keeps touching intervals. [0,10) and [10,20) yield Some([10,10)), so abutting
    // intervals still join a group in minimalIntervalsThatOverlapAll.
    val start = Math.max(int1.getStartMillis, int2.getStartMillis)
    val end = Math.min(int1.getEndMillis, int2.getEndMillis)
    if (start <= end)
      Some(new Interval(start, end))
    else
      None
  }

  /**
   * Greedily walks the input intervals in order of start time and groups them: an interval that
   * intersects an existing key replaces that key with the intersection of the two and joins its group,
   * otherwise it starts a new group keyed by itself.
   *
   * TODO: Is there an easy way to be efficient on this method by breaking it out by intervals that don't overlap at all
   * use a fast algorithm on those, and use this method on the intervals that do overlap? Need to be careful to
   * handle intervals that overlap but have an overlap of 1 interval...
   *
   * @param intervals Input intervals
   * @return Map from each key interval to the input intervals that were combined into it.
   */
  def minimalIntervalsThatOverlapAll(intervals: Seq[Interval]): Map[Interval, Set[Interval]] = {

    var minimalIntervals = SortedMap.empty[Interval, Set[Interval]]

    // greedily find minimal intervals
    // this should lead to at most 1 new segment getting inserted on each iteration
    // might be something more efficient but leaving this for now
    intervals.sortBy(_.getStartMillis).foreach(i => {
      // find walks keys in intervalOrdering order, so i joins the first intersecting key even if
      // several intersect it.
      val intersectionOpt = minimalIntervals.find(minimalInterval => {
        intervalIntersection(minimalInterval._1, i).nonEmpty
      })

      if (intersectionOpt.isEmpty) {
        minimalIntervals += (i -> Set(i))
      } else {
        val intersection = intersectionOpt.get._1
        val newVal = minimalIntervals.apply(intersection) ++ Set(i)
        // get cannot fail here, since find only matched a key whose intersection with i is
        // nonEmpty.
        val newKey = intervalIntersection(intersection, i).get
        // Remove before adding. When i contains the old key, newKey equals it, and adding first
        // would then delete the fresh entry.
        minimalIntervals -= intersection
        minimalIntervals += (newKey -> newVal)
      }
    })

    minimalIntervals.toMap
  }

  /**
   * Computes the fraction, between 0 and 1, for which the target interval is covered by the set of
   * intervals.
   *
   * @param target Interval to compute coverage for
   * @param covering A sequence of intervals, perhaps overlapping
   * @return fraction, between 0 and 1, for which the target interval is covered
   */
  def coveredFraction(target: Interval, covering: Seq[Interval]): Double = {
    val intersections = covering.flatMap(intervalIntersection(target, _))
    val coveredDuration = durationCoveredMillis(intersections)
    val totalDuration = target.toDurationMillis
    // A zero-length target counts as fully covered, avoiding 0/0. Intersections are clipped to
    // target, so the result stays within [0,1]. Example: target [0,100) and covering [50,150) give
    // 50/100 = 0.5.
    if (totalDuration > 0) (((coveredDuration) / (totalDuration * 1.0)))
    else 1.0
  }

  /**
   * Uses the ordering of start instant to check if the intervals in a sequence fully consume
   * a target interval.
   *
   * @param target Interval to check coverage for.
   * @param covering Sequence of intervals check for coverage
   * @return True if target is covered by the union of the provided intervals.
   */
  def covered(target: Interval, covering: Seq[Interval]): Boolean = {
    // dropWhile skips intervals ending at or before the target start, and takeWhile stops at the
    // first one starting at or after the target end.
    val Coverage(endCursor, endResult) = covering.sorted.dropWhile(_.isBefore(target))
      .takeWhile(!_.isAfter(target))
      .foldLeft(Coverage(target.getStart, true)) {
        case (Coverage(cursor, result), next) =>
          // next.isAfter(cursor) means next starts strictly after the covered prefix, while a
          // start equal to cursor abuts and keeps coverage. Example: target [0,10) with covering
          // [0,5), [5,10) moves cursor 0, 5, 10 and returns true.
          if (result == false || next.isAfter(cursor)) { // short-circuit false case, or if we hit a discontinuity
            Coverage(cursor, false)
          } else {
            Coverage(max(next.getEnd, cursor), true)
          }
      }
    // With no relevant intervals the cursor stays at the target start, so only a zero-length
    // target counts as covered.
    endResult && !endCursor.isBefore(target.getEnd)
  }

  /**
   * Computes the interval A \ B (set difference of A and B).
   * @param sourceInterval interval we want to perform the difference operation on
   * @param subtractums intervals we want to remove from sourceInterval
   * @return sourceInterval \ ∪(subtractums)
   */
  def intervalDifference(sourceInterval: Interval, subtractums: Set[Interval]): Seq[Interval] = {
    // combine subtractums (as well as we can) into a set of disjoint intervals.
    // connect intervals that intersect, creating a graph, then take a set of each collection of
    // intervals that form a connected component of the graph:
    val disjointSubtractums: Seq[Interval] = GraphUtil.connected(
      subtractums map {
        // Joda overlaps is strict, so abutting subtractums are not linked and stay separate spans.
        case x => x -> (subtractums filter {
          case t => t.overlaps(x)
        })
      } toMap
    ) map {
      // Each connected group collapses to one span from its earliest start to its latest end.
      case intervals => {
        val intervalsSeq = intervals.toSeq
        val start = intervalsSeq.minBy {
          _.getStartMillis
        }.getStartMillis
        val endTs = intervalsSeq.maxBy {
          _.getEndMillis
        }.getEndMillis
        new Interval(start, endTs)
      }
    } toSeq match {
      // Sorted by start so the sliding pairs below see the gaps between consecutive spans in time
      // order.
      case intervals => intervals sortBy { _.getStartMillis }
    }

    // now sourceInterval \ disjointSubtractums equals sourceInterval \ subtractums
    // and is easier to compute
    // map each pair of adjacent intervals to the interval between them
    // this also handles the case where there are no disjointSubtractums

    ((new Interval(0L, 0L) +: disjointSubtractums) :+ new Interval(Long.MaxValue, Long.MaxValue))
      .sliding(2)
      .map { case i1i2 => (new Interval(i1i2.head.getEnd, i1i2.last.getStart)).overlap(sourceInterval) }
      .filterNot { case r => r == null }
      .toList
  }

  /**
   * Quantizes the interval of an input file to lie along interval boundaries.
   */
  def quantizeInterval(interval: Interval, inputGranularity: Duration): Seq[Interval] = {
    makeSegments[Interval](inputGranularity, interval).sortBy(_.getStartMillis)
  }

  /**
   * Takes as input a set of intervals and returns those intervals annotated with an overlap count,
   * representing the maximum number of intervals overlapping in a given sub-interval.
   * @param intervals a set of intervals
   * @return the set of maximally overlapping disjoint intervals, annotated with an int count of the
   *         number of intervals from the input that overlap for that interval
   */
  def intervalOverlap(intervals: Set[Interval]): Set[(Int, Interval)] = {
    // we want to iterate over all interval endpoints in time order, counting the number
    // of starts and ends we see. Every start increments the count, and every end decrements
    // it. If we track the count as we go, we know how many intervals we are currently in
    // and we can split intervals as soon as the count changes.
    //
    // convert each interval into a pair of ticks: a start tick and an end tick
    object TickType extends Enumeration {
      val End = Value
      val Start = Value
    }
    // we need to know *all* the things that happened at a given tick, e.g. there
    // may be one or more starts AND one more more ends and we want to resolve all of that
    // at once so we can figure out how much the count should actually change by
    case class Tick(typ: Map[TickType.Value, Int], point: Long)

    // generate ticks for each input interval and group ticks together by them
    // timestamp when they happen
    val ticks: Seq[Tick] = intervals.toSeq.map(i => {
      Seq((TickType.Start, i.getStartMillis),
        (TickType.End, i.getEndMillis))
    }).flatten.groupBy(_._2).
      map({ case (point, startsAndEnds) =>
        // Ticks at the same millisecond are merged, so starts and ends there are applied together.
        Tick(point = point, typ = startsAndEnds.map(_._1).
          groupBy(x => x).mapValues(_.size).toMap) }).toSeq.sortBy(_.point)

    var intervalBuilderStart = 0L
    var runningOverlapCount = 0

    // now that the ticks are grouped by time, we can easily iterate over
    // them in time order. To determine all the sub-intervals and their overlap counts,
    // we need to remember the first time we hit each overlap count, we can determine the sub
    // interval that had that overlap by walking forward to the next tick.
    //
    // we can generate this sequence as we iterate over the input ticks, there will be one
    // disjoint interval with it's overlap count for each cluster of input ticks
    var allOverlaps = Seq[(Int, Interval)]()

    var tickIndex = 0
    // Example: [0,10) and [5,15) give ticks 0, 5, 10 and 15, and segments (1,[0,5)), (2,[5,10))
    // and (1,[10,15)).
    while (tickIndex < ticks.size) {
      val tick = ticks(tickIndex)

      // apply the startCount
      if (runningOverlapCount != 0) {
        // only emit a segment if some intervals were present
        allOverlaps = allOverlaps :+ (runningOverlapCount, new Interval(intervalBuilderStart, tick.point))
      }

      // Every tick ends the current segment even when its starts and ends cancel. A zero-length
      // input inside another interval therefore splits it into two segments with the same count.
      intervalBuilderStart = tick.point

      // for each tick set, first increment by start count
      runningOverlapCount += tick.typ.getOrElse(TickType.Start, 0)

      // then decrement by end count
      runningOverlapCount -= tick.typ.getOrElse(TickType.End, 0)

      tickIndex += 1
    }

    allOverlaps.toSet
  }

  /**
   * Returns the max interval overlap for a set of intervals
   * @param intervals a set of intervals
   * @return the maximum interval overlap count
   */
  def maxOverlap(intervals: Set[Interval]): Int =
    // max throws on an empty set, which is what empty input or input of only zero-length intervals
    // produces.
    intervalOverlap(intervals).map(_._1).max


  /**
   * Returns a new subclass of [[org.joda.time.Interval]] in the next consecutive segment with respect to
   * the given span of time.
   *
   * @param step The duration of time between the start of the original and the start of the returned interval.
   * @param segment The original interval.
   * @tparam I The type of [[org.joda.time.Interval]] we are returning.
   * @return A new interval of subtype I in the next consecutive segment.
   */
  def slidingNext[I <: Interval](step: Duration, segment: Interval): I = convert {
    new Interval(
      segment.getStart.plus(step),
      segment.getEnd.plus(step)
    )
  }

  /**
   * Returns a new subclass of [[org.joda.time.Interval]] in the previous consecutive segment with respect to
   * the given span of time.
   *
   * @param step The duration of time between the start of the original and the start of the returned interval.
   * @param segment The original interval.
   * @tparam I The type of [[org.joda.time.Interval]] we are returning.
   * @return A new interval of subtype I in the previous consecutive segment.
   */
  def slidingPrev[I <: Interval](step: Duration, segment: Interval): I = convert {
    new Interval(
      segment.getStart.minus(step),
      segment.getEnd.minus(step)
    )
  }

  /**
   * Get a new Interval starting where this one ends, and ending at the
   * same offset as this interval.
   *
   * (i.e. adjacent to the given interval: 4-5pm -> 5-6pm)
   *
   * @param segment The original interval.
   */
  def abuttingNext(segment: Interval): Interval = {
    // Stepping by the interval's own length gives the abutting one, e.g. [16:00,17:00) becomes
    // [17:00,18:00).
    slidingNext[Interval](segment.toDuration, segment)
  }

  /**
   * Get a new Interval ending where this one starts, and starting at the
   * same offset as this interval.
   *
   * (i.e. adjacent to the given interval: 5-6pm -> 4-5pm)
   *
   * @param segment The original interval.
   */
  def abuttingPrev(segment: Interval): Interval = {
    slidingPrev[Interval](segment.toDuration, segment)
  }

  /**
   * Repeatedly apply a function to an initial value, and produce an iterator
   * of the repeated application of the function.
   *
   * slideN({_ + 3}, 5){5} == (8, 11, 14, 17, 20)
   */
  def slideN[T](f: T => T, n: Int)(init: T): Iterator[T] = {
    // scanLeft starts from f(init), so init itself is never emitted and exactly n values come out,
    // none when n <= 0. The values from continually are ignored.
    Iterator.continually(0).scanLeft(f(init))((accum, _) => f(accum)).take(n)
  }

  def intervalCover(input: Seq[Interval]): Interval = {
    // With empty input the seeds would form an interval ending before it starts, which Joda
    // rejects.
    require(input.nonEmpty, "must provide at least 1 interval")
    // The seeds make the first interval set both bounds.
    val (startMs, endMs) = input.foldLeft[(Long, Long)]((Long.MaxValue, Long.MinValue)) {
      case ((currStart, currEnd), curr) =>
        (Math.min(curr.getStartMillis, currStart), Math.max(curr.getEndMillis, currEnd))
    }
    input.head.contains(input.head)
    new Interval(startMs, endMs)
  }

  /**
   * Given a sequence of intervals, create the minimal set of intervals that cover the same time span.
   */
  def intervalUnion(input: Seq[Interval]): Seq[Interval] = {
    sealed trait State
    case class NilState() extends State
    case class ActiveState(currentStart: Long, currentEnd: Long, soFar: Seq[Interval]) extends State

    val sorted = input.sorted
    val res = sorted.foldLeft[State](NilState()){
      case (NilState(), x) =>
        ActiveState(x.getStartMillis, x.getEndMillis, Nil)
      case (os @ ActiveState(currentStart, currentEnd, soFar), x) =>
        // Strict < merges abutting inputs, so [0,5) and [5,10) become [0,10), while [0,5) and
        // [7,9) stay separate.
        if (currentEnd < x.getStartMillis) {
          ActiveState(x.getStartMillis, x.getEndMillis, soFar ++ Seq(new Interval(currentStart, currentEnd)))
        } else {
          // currentEnd keeps the largest end of the run, so an interval nested inside an earlier
          // one does not shorten it.
          os.copy(currentEnd=Math.max(x.getEndMillis, currentEnd))
        }
    }
    res match {
      // Empty input ends here and yields Nil.
      case NilState() =>
        Nil
      case ActiveState(currentStart, currentEnd, soFar) =>
        soFar ++ Seq(new Interval(currentStart, currentEnd))
    }
  }

  @tailrec
  final def adjustGuess(
                                 granularity: Duration,
                                 instant: DateTime,
                                 segment: Interval): Interval = segment match {

    // contains is start-inclusive and end-exclusive, so an instant on a boundary lands in the
    // later segment.
    case seg if seg.contains(instant) => seg
    // Each step moves exactly one granularity, so the recursion depth is the guess's distance from
    // the instant in granularities.
    case seg if seg isAfter (instant)  => adjustGuess(granularity, instant, new Interval(seg.getStart.withDurationAdded(granularity, -1), seg.getStart))
    case seg => adjustGuess(granularity, instant, new Interval(seg.getEnd, granularity))
  }

  /**
   * Returns a reasonable guess for the segment including the given instant. Done by flooring the remainder of
   * the modulus of the instant and the granularity and using that as the hour of the day of the start of the
   * interval.
   *
   * @param granularity How large the interval of each segment to returned is.
   * @param instant The instant we want to find the containing segment for.
   * @tparam T The subclass of [[org.joda.time.Interval]] we want returned.
   * @return An interval of length granularity that (most likely) contains the given DateTime instance.
   */
  def segmentGuess[T <: Interval](granularity: Duration, instant: DateTime): T = {
    val granularityMs = granularity.getMillis

    // Zero granularity returns a zero-length interval at origin instead of dividing by zero.
    if (granularityMs == 0L) {
      return convert[T](new Interval(origin, origin))
    }

    // Scala % keeps the sign of the dividend, so before origin rem is negative and the guess
    // starts after the instant. Example: 1h granularity at 30 minutes before origin gives rem -30m
    // and a guess starting at origin. At epoch + 10h45m, rem is 45m and the segment is [10h, 11h).
    val rem = (instant.getMillis - origin.getMillis) % granularityMs
    convert[T](
      new Interval(
        origin.withDurationAdded(instant.minus(rem).getMillis, 1),
        granularity
      )
    )
  }

  /**
   * Finds the largest timestamp <= instant that is a multiple of granularity
   * If granularity is set to some constant "N seconds", it effectively rounds
   * the instant to a multiple of N seconds.
   * If no such timestamp exists, since the instant is too small, returns a DateTime
   * with the smallest possible value (does not wrap around)
   */
  def snapToGranularityLeft(granularity: Duration, instant: DateTime): DateTime = {
    // Long % by a zero granularity throws ArithmeticException. Example: epoch + 10h45m with 1h
    // snaps to epoch + 10h.
    val remainder = instant.getMillis % granularity.getMillis
    val timestamp = instant.getMillis  - remainder
    // Check for underflow
    new DateTime(if (timestamp > instant.getMillis) Long.MinValue else timestamp)
  }

  /**
   * Finds the smallest timestamp >= instant that is a multiple of granularity
   * If granularity is set to some constant "N seconds", it effectively rounds up
   * the instant to a multiple of N seconds.
   * If no such timestamp exists, since the instant is too large, returns a DateTime
   * with the largest possible value (does not wrap around)
   */
  def snapToGranularityRight(granularity: Duration, instant: DateTime): DateTime = {
    val remainder = instant.getMillis % granularity.getMillis
    // Aligned instants stay unchanged. Example: epoch + 10h15m with 1h gives remainder 15m,
    // invRemainder 45m and result epoch + 11h.
    val invRemainder = if (remainder == 0) 0 else granularity.getMillis - remainder
    val timestamp = instant.getMillis + invRemainder
    // Check for overflow
    new DateTime(if (timestamp < instant.getMillis) Long.MaxValue else timestamp)
  }

  /**
   * Given an interval, extend it so that it is a union of consecutive intervals of given granularity. Equivalent to
   * taking the smallest interval aligned at granularity boundaries that contains the input interval.
   *
   * @param granularity Duration we attempt to align the input interval on
   * @param interval input interval
   * @tparam T type of interval
   * @return A new expanded interval of subtype T
   */
  def enlargeToFitGranularity[T <: Interval](granularity: Duration, interval: T): T = convert {
    // Example: [10h15m, 11h30m) after epoch with 1h becomes [10h, 12h).
    new Interval(
      snapToGranularityLeft(granularity, interval.getStart),
      snapToGranularityRight(granularity, interval.getEnd)
    )
  }

  /**
   * Returns the segment of size granularity which actually contains that instant.
   *
   * @param granularity How large the interval of each segment to returned is.
   * @param instant The instant we want to find the containing segment for.
   * @tparam T The subclass of [[org.joda.time.Interval]] we want returned.
   * @return An interval of length granularity that (definitely) contains the given DateTime instance.
   */
  def getSegment[T <: Interval](granularity: Duration, instant: DateTime): T = convert {
    // A guess that misses, as for pre-origin instants, is walked by adjustGuess until it contains
    // the instant.
    adjustGuess(
      granularity,
      instant,
      segmentGuess[Interval](granularity, instant)
    )
  }

  /**
   * Returns a Seq of subclasses of [[org.joda.time.Interval]]s (of size granularity) which collectively cover
   * the input interval.
   *
   * @param granularity How large you want each interval/segment to be.
   * @param interval The [[org.joda.time.Interval]] you want to create segments for.
   * @tparam T The subclass of [[org.joda.time.Interval]] you want returned.
   * @return A Seq of [[org.joda.time.Interval]]s which collectively cover the input interval.
   */

  def makeSegments[T <: Interval](granularity: Duration, interval: Interval): Seq[T] = {
    val segmentLength = granularity.getMillis

    def intervals(segment: T): Stream[T] =
      segment #:: intervals(
        convert[T](
          new Interval(
            segment.getStartMillis + segmentLength,
            segment.getEndMillis + segmentLength
          )
        )
      )

    val firstSegment = segmentGuess[T](granularity, interval.getStart)

    // overlaps is strict, so the segment starting exactly at the interval's end is excluded. The
    // lazy Stream is forced only up to there. Example: 1h and [10h30m, 12h) give [10h,11h) and
    // [11h,12h).
    intervals(firstSegment).takeWhile(interval overlaps _).toList
  }

  /**
   * Given a time range, partition it into segments of size bucketGranularity, with segment boundaries aligned at
   * multiples of bucketGranularity, calculated relative to the start of timeRange.
   */
  def makeSegmentsAlignedToStart(bucketGranularity: Duration, timeRange: Interval): Stream[Interval] = {
    // ceil keeps the partial tail bucket. Example: a 10h range with 3h gives 4 buckets, [0,3h),
    // [3h,6h), [6h,9h) and [9h,10h) from the start.
    val numBuckets = Math.ceil(timeRange.toDurationMillis * 1.0 / bucketGranularity.getMillis).toInt
    Stream.iterate(timeRange.withDurationAfterStart(bucketGranularity), numBuckets){
      lastBucket: Interval =>
        // Later buckets are clipped to the range end.
        val bucketEnd = Math.min(lastBucket.getEndMillis + bucketGranularity.getMillis, timeRange.getEndMillis)
        new Interval(lastBucket.getEndMillis, bucketEnd)
    }
  }

  /**
   * Tweaked version of #makeSegments that accounts for bucketing strategy that aligns start and end with local
   * midnight, according to a given timezone.
   *
   * @param granularity How large you want each interval/segment to be.
   * @param interval The [[org.joda.time.Interval]] you want to create segments for.
   * @tparam T The subclass of [[org.joda.time.Interval]] you want returned.
   * @param timeZone The Java timezone
   * @return A Seq of [[org.joda.time.Interval]]s which collectively cover the input interval.
   */
  def makeAlignedSegments[T <: Interval](granularity: Duration, interval: Interval, timeZone: TimeZone): Seq[T] = {

    val segmentLength = granularity.getMillis

    def segmentStartingAt(segmentStart: Long) = {

      val segmentEnd = if (segmentLength == 1.daysAsMs) {
        // handle windows starting/ending at local day
        // For example, spring forward will make this day not have 86400s seconds
        BucketingStrategy.midnightEndOfLocalDay(segmentStart, timeZone)
      } else {
        segmentStart + segmentLength
      }

      convert[T](
        new Interval(
          segmentStart,
          segmentEnd
        )
      )
    }

    // Each segment starts at the previous end, so segments neither overlap nor leave gaps even
    // when day lengths vary.
    def intervals(segment: T): Stream[T] = {
        segment #:: intervals(
            segmentStartingAt(segment.getEndMillis)
        )
    }

    val alignedStartTime = BucketingStrategy.midnightStartOfLocalDay(interval.getStartMillis, timeZone)
    // Rounds the start down to a multiple of segmentLength counted from alignedStartTime. Example:
    // with alignedStartTime at 00:00, a 14:30 start and 6h give 14:30 - (14.5h % 6h = 2.5h) =
    // 12:00.
    val firstSegmentStart = interval.getStartMillis - (interval.getStartMillis - alignedStartTime) % segmentLength
    val firstSegment = segmentStartingAt(firstSegmentStart)

    intervals(firstSegment).takeWhile(interval overlaps _).toList
  }

  /**
   * get segment that starts at current requested segment and extends to next segment
   *
   * @param granularity segment duration
   * @param currentSegmentStartMillis segment start time in millis
   * @param timeZone interval time zone, needed to adjust interval end times that are not 24h long,
   *                 when dealing with days where a DST is observed
   * @return interval from current segment to current segment + 1
   */
  def getSegmentFromStartTime[T <: Interval](granularity: Duration,
                                             currentSegmentStartMillis: Long,
                                             timeZone: TimeZone): T = {
    val segmentLength = granularity.getMillis

    def segmentStartingAt(segmentStart: Long) = {

      val segmentEnd = if (segmentLength == 1.daysAsMs) {
        // handle windows starting/ending at local day
        // For example, spring forward will make this day not have 86400s seconds
        BucketingStrategy.midnightEndOfLocalDay(segmentStart, timeZone)
      } else {
        segmentStart + segmentLength
      }

      convert[T](
        new Interval(
          segmentStart,
          segmentEnd
        )
      )
    }

    val alignedStartTime = BucketingStrategy.midnightStartOfLocalDay(currentSegmentStartMillis, timeZone)
    // Same alignment as in makeAlignedSegments, producing only the segment holding the start.
    val firstSegmentStart = currentSegmentStartMillis - (currentSegmentStartMillis - alignedStartTime) % segmentLength
    segmentStartingAt(firstSegmentStart)
  }

  /**
   * Returns the later of the two given DateTimes.
   *
   * @param d1 Joda DateTime
   * @param d2 Joda DateTime
   * @return the maximum (later) DateTime
   */
  def getMax(d1: DateTime, d2: DateTime): DateTime = {
    if (d1.isAfter(d2)) d1 else d2
  }

  /**
   * Returns the earlier of the two given DateTimes.
   *
   * @param d1 Joda DateTime
   * @param d2 Joda DateTime
   * @return the miniumum (earlier) DateTime
   */
  def getMin(d1: DateTime, d2: DateTime): DateTime = {
    if (d1.isBefore(d2)) d1 else d2
  }

  /**
   * Adjusts the resolution to the number of points requested in the query interval and the lowest resolution.
   * @param queryInterval The interval in which the query has to be run.
   * @param numPointsRequested Number of points that the query expects to be returned.
   * @param lowestResolution The lowest resolution possible. The adjusted resolution will be a multiple of this.
   * @return Return the adjusted resolution that will satisfy the number of points requested condition.
   */
  def adjustResolution(queryInterval: Interval, numPointsRequested: Int, lowestResolution: Duration):
  Duration = {
    // Example: a 24h interval, 100 points and 1 min give 1440 / 100 = 14.4, so 15 and 15 min. A
    // zero-length interval gives multiplier 0 and fails the require.
    val multiplier = Math.ceil(queryInterval.toDurationMillis / (1.0 * numPointsRequested * lowestResolution.getMillis)).toInt
    require(multiplier > 0, s"the multiplier $multiplier must be a positive integer")
    // multiplier widens to Long before multiplying, so the product does not overflow Int.
    new Duration(multiplier * lowestResolution.getMillis)
  }

  /**
   * Cast an Interval to a subtype.
   *
   * @param i The instance.
   * @tparam V The type we are casting to.
   * @return The same Interval, but typed as V.
   */
  def convert[V <: Interval](i: Interval): V = { i.asInstanceOf[V] }
}
