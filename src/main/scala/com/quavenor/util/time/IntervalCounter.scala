/*
 * Counts events in one-second buckets keyed by whole seconds since the epoch, held in a concurrent
 * TrieMap of atomic counters so several threads can add to the same bucket. increment and add
 * create a bucket when it is absent and then bump it. The three query methods first drop buckets
 * older than counterCapacityInMs before now, then read a read-only snapshot. The capacity is
 * by-name, so it is re-evaluated on every cleanup.
 */
package com.quavenor.util.time

import java.util.concurrent.atomic.AtomicLong

import com.quavenor.util.log.Logging
import org.joda.time.Interval

import scala.collection.concurrent

/**
 * A counter which supports interval queries for a set of timestamped counts.
 */
class IntervalCounter(counterCapacityInMs: => Long) extends TimeSource with Logging {

  type Second = Long
  type Count = AtomicLong

  /**
   * Bucketed counts at second granularity.
   */
  private val bucketCounts: concurrent.TrieMap[Second, Count] = concurrent.TrieMap()

  private def nowInSeconds = toSeconds(now)

  private def toSeconds(milliSeconds: Long) = milliSeconds / 1000

  private def toMilliSeconds(seconds: Long) = seconds * 1000

  private def removeStaleTimestamps(): Unit = {
    // Example: now 10500 ms with capacity 5000 ms gives a cutoff of second 5, so bucket 4 goes and
    // bucket 5 stays.
    val staleTimestamps = bucketCounts.keySet.filter(timestamp => timestamp < toSeconds(now - counterCapacityInMs))

    staleTimestamps.foreach(timestamp => bucketCounts.remove(timestamp))
  }

  def increment(timestamp: Long = now): Unit = {
    val timestampInSecs = toSeconds(timestamp)
    // putIfAbsent keeps the first bucket inserted, so racing callers reach the same counter
    // through the get below.
    bucketCounts.putIfAbsent(timestampInSecs, new AtomicLong(0))
    bucketCounts.get(timestampInSecs).map(_.incrementAndGet())
  }

  def add(count: Long, timestamp: Long = now): Unit = {
    val timestampInSecs = toSeconds(timestamp)
    bucketCounts.putIfAbsent(timestampInSecs, new AtomicLong(0))
    bucketCounts.get(timestampInSecs).map(_.addAndGet(count))
  }

  def getCountInLastInterval: Long = {
    removeStaleTimestamps()
    bucketCounts.readOnlySnapshot().toMap.values.map(atomicCount => atomicCount.get()).sum
  }

  def getCountInInterval(interval: Interval): Long = {
    debug(s"Count map including stale timestamps: $bucketCounts")
    // Cleaning up  stale timestamp values first.
    removeStaleTimestamps()

    bucketCounts.readOnlySnapshot().toMap.filter { case (k, _) =>
      // Start is inclusive and end exclusive, in whole seconds: 1500–3200 ms covers buckets 1 and
      // 2.
      k >= toSeconds(interval.getStartMillis) && k < toSeconds(interval.getEndMillis)
    }.values.map(_.get()).sum
  }

  def reset(): Unit = bucketCounts.clear()

  def getBucketedCounts(): scala.collection.Map[Second, Second] = {
    removeStaleTimestamps()
    // Keys go back to milliseconds at the start of each second, so bucket 3 becomes 3000.
    bucketCounts.readOnlySnapshot().map(kv => (toMilliSeconds(kv._1), kv._2.get()))
  }

}
