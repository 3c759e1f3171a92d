/*
 * Checks retry helpers, pollers, throttlers, rate limiters and free-port lookup. Throttlers and
 * the fixed rate limiter take a ManuallyMovingTimeSource, so time is moved explicitly instead of
 * by sleeping.
 */
package com.quavenor.util.retry

import java.time.Duration

import com.quavenor.util.poll.Poller
import com.quavenor.util.rateLimiter.{AbstractConcurrentRateLimiter, FixedRateLimiter}
import com.quavenor.util.time.ManuallyMovingTimeSource
import com.quavenor.util.{CountingThrottler, IntervalCountingThrottler, KeyedSamplingThrottler, KeyedThrottler, RandomPort, RandomPortGenerator, SamplingThrottler, Throttler}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RetryJobsTest {
  /**
   * Returns a manual time source already set to the given time.
   */
  private def manual(time: Long) = {
    val source = new ManuallyMovingTimeSource
    source.setTime(time)
    source
  }

  @Test def retriesUntilSuccessAndGivesUp(): Unit = {
    var calls = 0
    // The first two calls throw, and the third returns "ok".
    assertEquals("ok", Retry.throwIfAllFailed(maxAttempts = 3, initSleepTime = 1) {
      calls += 1
      if (calls < 3) throw new IllegalStateException("try " + calls) else "ok"
    })
    // When every attempt fails, the RetryException holds each exception, and its message gives the
    // count, the description and the last message.
    val failure = assertThrows(classOf[RetryException], () => Retry.throwIfAllFailed(maxAttempts = 2, initSleepTime = 1, description = "work") {
      throw new IllegalStateException("never")
    })
    assertEquals(2, failure.getAllExceptions.size)
    assertTrue(failure.getMessage.startsWith("All failed after trying 2 times on work. Last retry exception was 'never'"))
    // With completedAttempts already at maxAttempts, it throws without running the body.
    assertThrows(classOf[RetryException], () => Retry.throwIfAllFailed(maxAttempts = 1, completedAttempts = 1)("unused"))
    // The block gets the number of attempts left, counting 3, 2, 1, and succeeds at 1; Retry(0)
    // runs nothing and gives None.
    assertEquals(Some(1), Retry(3) { left => if (left == 1) Some(left) else None })
    assertEquals(None, Retry(0) { _ => Some(1) })
    var runs = 0
    // The condition is checked after each run; the second run makes runs == 2 true, and Some(2) is
    // returned.
    assertEquals(Some(2), Retry.retryIfConditionFailed(maxAttempts = 2, initSleepTime = 1, condition = runs == 2,
      returnNoneIfAllFailed = true) { runs += 1; runs }, "the last run made the condition hold")
    // 1000 × 1.5 = 1500 is capped at 300; with a cap of 3000 it stays 1500.
    assertEquals(300L, Retry.factorBackoff(1.5, 300)(1000))
    assertEquals(1500L, Retry.factorBackoff(1.5, 3000)(1000))
  }

  @Test def pollsBooleansOptionsAndValues(): Unit = {
    var calls = 0
    // Returns true on the third call.
    assertTrue(Poller(1, 5000).poll { calls += 1; calls == 3 })
    assertEquals(Some("found"), Poller(1, 5000).poll { if (calls > 5) Some("found") else { calls += 1; None } })
    // The value 0 never passes the predicate, so the default -1 is returned.
    assertEquals(-1, new Poller(10, 30).genericPoll[Int](0, _ > 0, -1))
    assertFalse(new Poller(10, 30).poll(false))
  }

  @Test def throttlersLetThroughWhatTheirRulesAllow(): Unit = {
    val clock = manual(0)
    var runs = 0
    // The first call runs; the second, in the same 100 ms, is skipped; after 100 ms the third
    // runs, so runs is 2.
    val quiet = new Throttler(Duration.ofMillis(100), clock)
    quiet.throttle(runs += 1)
    quiet.throttle(runs += 1)
    clock.advance(100)
    quiet.throttle(runs += 1)
    assertEquals(2, runs)
    // With delayInitialRun, even the first call is skipped.
    val delayed = new Throttler(Duration.ofMillis(100), clock, delayInitialRun = true)
    delayed.throttle(runs += 1)
    assertEquals(2, runs)

    runs = 0
    // Only the first two of five calls run.
    val counting = new CountingThrottler(2)
    (1 to 5).foreach(_ => counting.throttle(runs += 1))
    assertEquals(2, runs)

    runs = 0
    // Two runs per 1000 ms interval, so the two rounds give 4; a limit of 0 lets all five through.
    val interval = new IntervalCountingThrottler(2, 1000, clock)
    (1 to 5).foreach(_ => interval.throttle(runs += 1))
    clock.advance(1000)
    (1 to 5).foreach(_ => interval.throttle(runs += 1))
    assertEquals(4, runs)
    runs = 0
    val unthrottled = new IntervalCountingThrottler(0, 1000, clock)
    (1 to 5).foreach(_ => unthrottled.throttle(runs += 1))
    assertEquals(5, runs)

    runs = 0
    // Seven calls let three through.
    val sampling = new SamplingThrottler(3)
    (1 to 7).foreach(_ => sampling.throttle(runs += 1))
    assertEquals(3, runs)

    var keys = List.empty[String]
    val keyed = new KeyedThrottler[String](Duration.ofMillis(100), clock)
    // Keys are throttled separately: the second "a" falls inside the window, while "b" runs.
    Seq("a", "a", "b").foreach(k => keyed.throttle(k, keys :+= k))
    assertEquals(List("a", "b"), keys)
    // Key "a" has rate 2 and runs once in two calls; "b" has rate 1 and runs every time.
    val keyedSampling = new KeyedSamplingThrottler[String](k => if (k == "a") 2 else 1)
    keys = Nil
    Seq("a", "a", "b", "b").foreach(k => keyedSampling.throttle(k, keys :+= k))
    assertEquals(List("a", "b", "b"), keys)
  }

  @Test def rateLimiters(): Unit = {
    val limiter = new FixedRateLimiter(2, 1000)
    val clock = manual(limiter.now)
    limiter.overrideTimeSource(clock)
    // withRateLimiting returns the block's value and counts one action; recordAction adds a
    // second, reaching the limit of 2.
    assertEquals("x", limiter.withRateLimiting("x"))
    limiter.recordAction()
    assertFalse(limiter.isActionAllowed)
    assertEquals(2, limiter.actionCount)
    // After 500 ms an action is allowed again.
    clock.advance(500)
    assertTrue(limiter.isActionAllowed)
    clock.advance(10000)
    assertTrue(limiter.isActionAllowed)
    // Even after a long idle period, two actions are enough to block again.
    clock.advance(10000)
    limiter.recordAction()
    limiter.recordAction()
    assertFalse(limiter.isActionAllowed)
    // An interval of 0 is rejected.
    assertThrows(classOf[IllegalArgumentException], () => new FixedRateLimiter(1, 0))

    val concurrent = new AbstractConcurrentRateLimiter {
      def maxInFlight = 1
      def initialMaxInFlight = 1
    }
    // Inside withRateLimiting the only in-flight slot is taken, so isActionAllowed is false; it is
    // true again once the block returns.
    assertFalse(concurrent.withRateLimiting(concurrent.isActionAllowed))
    assertTrue(concurrent.isActionAllowed)
    // The block's exception propagates and the slot is released, so actionCount is 0.
    assertThrows(classOf[IllegalStateException], () => concurrent.withRateLimitingWithExceptionHandling(throw new IllegalStateException))
    assertEquals(0, concurrent.actionCount)
  }

  @Test def freePorts(): Unit = {
    val port = RandomPort.findFreePort
    // The port lies in [1024, 65535).
    assertTrue(port >= 1024 && port < 65535)
    // The generated port can be bound by a server socket.
    new java.net.ServerSocket(new RandomPortGenerator().findFreePort).close()
  }
}
