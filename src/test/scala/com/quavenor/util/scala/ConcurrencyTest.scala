/*
 * Tests the ConcurrentOperation helpers, Poller and
 * MultiThreadedInputSingleThreadedBlockingExecutor. runConcurrently and runWithPool apply an
 * Option-returning function to each element and keep the results in input order. They drop
 * elements that return None, fail or time out, and route every exception to a handler instead of
 * throwing at the caller. Poller repeats a condition until it holds or a timeout passes. The
 * executor accepts items from many threads but processes them on one named worker thread.
 */
package com.quavenor.util.scala

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import com.quavenor.util.scala.collections.{ConcurrentOperation, ConcurrentOperationExceptionHandler, ThrowingConcurrentOperationExceptionHandler}
import com.quavenor.util.scala.concurrent.MultiThreadedInputSingleThreadedBlockingExecutor
import com.quavenor.util.scala.poll.Poller
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ConcurrencyTest {
  /**
   * Records every exception handed over, in a concurrent queue, since handlers can be called from
   * the pool's worker threads.
   */
  private class Recording extends ConcurrentOperationExceptionHandler {
    val seen = new ConcurrentLinkedQueue[Throwable]()
    def handleException(throwable: Throwable): Unit = seen.add(throwable)
  }

  /**
   * For 1 to 6: the even numbers 2, 4 and 6 give 20, 40 and 60; 1 and 5 give None and are dropped;
   * 3 throws, so exactly one exception reaches the handler.
   */
  private def evenTimesTen(i: Int): Option[Int] =
    if (i == 3) throw new IllegalStateException("three") else if (i % 2 == 0) Some(i * 10) else None

  @Test def runConcurrentlyKeepsOrderAndHandsOnFailures(): Unit = {
    val handler = new Recording
    assertEquals(Seq(20, 40, 60), ConcurrentOperation.runConcurrently(1 to 6, handler)(evenTimesTen))
    assertEquals(List("three"), handler.seen.asScala.map(_.getMessage).toList)
    // This overload takes no handler argument; the inputs here never throw.
    assertEquals(Seq(20, 40), ConcurrentOperation.runConcurrently(Seq(2, 4))(evenTimesTen))
  }

  @Test def runWithPoolDropsWhatTimesOut(): Unit = {
    val handler = new Recording
    // Two threads with a 5000 ms timeout: every element finishes in time, so the handler only sees
    // the exception thrown for 3.
    assertEquals(Seq(20, 40, 60), ConcurrentOperation.runWithPool(2, 1 to 6, 5000, handler)(evenTimesTen))
    assertEquals(1, handler.seen.size)
    val slow = new Recording
    // The one pool thread sleeps on 1, so the caller runs 2 itself; 1 is still running at the timeout.
    val results = ConcurrentOperation.runWithPool(1, Seq(1, 2), 10, slow) { i => if (i == 1) Thread.sleep(500); Some(i) }
    // The element still running at the timeout is left out of the results, and the handler gets a
    // single "Operations timed out." exception instead of one per element.
    assertEquals(Seq(2), results)
    assertEquals(List("Operations timed out."), slow.seen.asScala.map(_.getMessage).toList)
    // The throwing handler rethrows what it is given, so a failure aborts the run instead of being
    // collected.
    assertThrows(classOf[IllegalStateException], () => ThrowingConcurrentOperationExceptionHandler.handleException(new IllegalStateException))
  }

  @Test def pollerWaitsForTheConditionOrTimesOut(): Unit = {
    val calls = new AtomicInteger
    // The condition first holds on its third evaluation, and polling stops there, so it is
    // evaluated exactly 3 times.
    assertTrue(Poller(5, 5000).poll { calls.incrementAndGet() >= 3 })
    assertEquals(3, calls.get)
    val start = System.currentTimeMillis
    // A condition that never holds makes poll return false only after the timeout, the second
    // argument in milliseconds, as the elapsed-time check shows.
    assertFalse(new Poller(10, 100).poll(false))
    assertTrue(System.currentTimeMillis - start >= 100)
  }

  @Test def manyProducersOneWorker(): Unit = {
    val threads = new ConcurrentLinkedQueue[String]()
    val processed = new AtomicInteger
    val executor = new MultiThreadedInputSingleThreadedBlockingExecutor[Int](5, "single", { i =>
      threads.add(Thread.currentThread.getName); processed.incrementAndGet()
    })
    // Three producer threads push 20 items each with <<, 60 in total.
    val producers = (1 to 3).map(_ => new Thread(new Runnable { def run(): Unit = (1 to 20).foreach(executor << _) }))
    producers.foreach(_.start())
    producers.foreach(_.join())
    // Processing happens on the worker thread, so the count is polled instead of checked right
    // after the joins.
    assertTrue(new Poller(10, 5000).poll(processed.get == 60))
    // The worker thread's name is built from the name passed in, "single", giving "MTP-single-1".
    assertEquals(Set("MTP-single-1"), threads.asScala.toSet)
    executor.shutdown()
  }
}
