/*
 * Tests Aggregator and AggregatorManager. An aggregator gathers inputs into a buffer made by the
 * given factory and adds each input's count from the add function. It then hands the whole buffer
 * to the sink, either when the count limit is reached, when the time window runs out, or on an
 * explicit flush. The manager keeps a shared size total across the aggregators it wraps and
 * flushes the largest one once the total reaches its limit.
 */
package com.quavenor.util.scala

import java.util.concurrent.{CountDownLatch, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable.ListBuffer

class AggregatorTest {
  /**
   * Returns 1 for every input, so the count limit passed to the aggregator is a number of inputs:
   * with a limit of 2, "b" and "c" close one batch.
   */
  private def add(in: String, out: ListBuffer[String]): Int = { out += in; 1 }

  @Test def batchesByCountAndByWindow(): Unit = {
    var batches = List.empty[List[String]]
    val byCount = new Aggregator[String, ListBuffer[String]](60000, 2, "in", "out", add, () => ListBuffer(), b => batches :+= b.toList)
    byCount.in("a")
    byCount.flush
    // Flushing an empty buffer hands nothing to the sink, which is why only two batches are
    // expected after two flushes.
    byCount.flush
    byCount.in("b")
    byCount.in("c")
    assertEquals(List(List("a"), List("b", "c")), batches)
    byCount.stop

    val flushed = new CountDownLatch(1)
    // The count limit of 100 is never reached by one input, so the batch can only come from the 50
    // ms window firing on its own.
    val byWindow = new Aggregator[String, ListBuffer[String]](50, 100, "in", "out", add, () => ListBuffer(), _ => flushed.countDown())
    byWindow.in("x")
    assertTrue(flushed.await(5, TimeUnit.SECONDS))
    byWindow.stop
  }

  @Test def managerFlushesTheLargestWhenTheTotalIsReached(): Unit = {
    var forwarded = List.empty[List[String]]
    // The limit is 10, and an aggregator's size is the sum of its string lengths.
    val manager = new AggregatorManager[String, ListBuffer[String]](10, _.length, _.map(_.length).sum)
    def wrap() = manager.wrap(60000, 100, "in", "out", add, () => ListBuffer(), b => forwarded :+= b.toList)
    val small = wrap()
    val large = wrap()
    small.in("ab")
    large.in("abcd")
    large.in("ef")
    // "ab" gives 2, and "abcd" plus "ef" gives 6, so the total is 8. Adding "xy" to small brings
    // it to 10, the limit, so large (6) is flushed as the largest and 4 remains.
    assertEquals(8, manager.currentTotalSize.get)
    small.in("xy")
    assertEquals(List(List("abcd", "ef")), forwarded)
    assertEquals(4, manager.currentTotalSize.get)
    // flushAll empties the remaining small aggregator and brings the total down to 0.
    manager.flushAll
    assertEquals(List(List("abcd", "ef"), List("ab", "xy")), forwarded)
    assertEquals(0, manager.currentTotalSize.get)
    manager.watchedAggregators.foreach(_.stop)
  }
}
