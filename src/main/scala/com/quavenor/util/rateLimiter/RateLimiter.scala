package com.quavenor.util.rateLimiter

import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import java.util.concurrent.atomic.{AtomicLong, AtomicInteger}

/**
 * A generic rate limiter class that provides two functions: recordAction, and isActionAllowed.
 * recordAction will record an attempt to do something, and isActionAllowed checks if a new
 * attempt to do something would succeed.
 *
 * There are two versions avaialble, the FixedRateLimiter, which implements a standard token
 * bucket algorithm; and AbstractConcurrentRateLimiter, which caps the number of actions that can take place
 * concurrently and does not actually time.
 */
trait RateLimiter {
  /**
   * Record performing a rate-limited action.
   */
  def recordAction()

  /**
   * @return the number of actions currently in use.
   */
  def actionCount: Int

  /**
   * @return whether a rate-limiter action is available.
   */
  def isActionAllowed: Boolean

  /**
   * @return the maximum actions availale.
   */
  def maxAllowed: Int

  /**
   * Run a function with rate limiting.
   */
  def withRateLimiting[T](f: => T): T
}

abstract class AbstractRateLimiter extends RateLimiter with TimeSource {
  /**
   * The maximum number of attempts that can be made across the duration of this RateLimiter.
   */
  def maxAttempts: Int

  /**
   * The length of time during which the number of allowed attempts is maxAttempts.
   */
  def durationInMillis: Long

  /**
   * The number of attempts initially available.
   */
  def initialMaxAttempts: Int

  require(maxAttempts >= 0, "Must allow more than 0 attempts.")
  require(durationInMillis > 0, "Must allow attempts over more than 0 milliseconds.")

  // Number of attempts that can currently be made before the rate limiter kicks in.
  private val remainingAttempts = new AtomicInteger(initialMaxAttempts)

  /**
   * Refill timing starts from construction.
   */
  private val lastRefillTime = new AtomicLong(now)

  def actionCount: Int = {
    refillTokens()
    maxAttempts - remainingAttempts.get
  }

  /**
   * Record performing a rate-limited action.
   */
  def recordAction() {
    refillTokens()
    // Nothing stops this from going below zero, so actionCount can exceed maxAttempts.
    remainingAttempts.decrementAndGet()
  }

  /**
   * @return whether a rate-limited action is available to be performed.
   */
  def isActionAllowed: Boolean = {
    refillTokens()
    remainingAttempts.get > 0
  }

  /**
   * Busy-wait for an action to be available, and then record its use.
   */
  def waitRecordAction() {
    while (!isActionAllowed) Thread.sleep(50)
    recordAction()
  }

  /**
   * @return the maximum actions we allow at any given time.
   */
  def maxAllowed: Int = maxAttempts

  /**
   * Run a function with rate limiting.
   */
  override def withRateLimiting[T](f: => T): T = {
    // The action is recorded without checking isActionAllowed, and f always runs.
    recordAction()
    f
  }

  /**
   * Elapsed time is measured from the last refill that was worth a token, so short gaps that add
   * nothing keep accumulating until they are worth at least one token. Runs under this object's
   * lock so two callers cannot both add tokens for the same elapsed interval.
   */
  private def refillTokens() {
    synchronized {
      val timeOfThisRefill = now
      val elapsed = timeOfThisRefill - lastRefillTime.get
      // Rounding errors here if maxAttempts is near Int.MaxValue and duration is <<< 1 day!
      val attemptsToAdd = maxAttempts.toLong * elapsed / durationInMillis
      if (attemptsToAdd > 0) {
        val oldAttempts = remainingAttempts.get
        // we do not refill more than the larger of initialMaxAttempts and maxAttempts
        val newAttempts = (oldAttempts + attemptsToAdd).min(initialMaxAttempts.max(maxAttempts)).toInt
        remainingAttempts.set(newAttempts)
        lastRefillTime.set(timeOfThisRefill)
      }
    }
  }
}

/**
 * @param maxAttempts the number of times an action is allowed a given number of milliseconds. (>= 0)
 * @param durationInMillis the period of time which allows a given number of attempts.  (> 0)
 * @param initialMaxAttempts the number of attempts initially available.
 */
class FixedRateLimiter(
    val maxAttempts: Int,
    val durationInMillis: Long,
    val initialMaxAttempts: Int)
  extends AbstractRateLimiter {

  /**
   * The limiter starts full, with all maxAttempts available.
   */
  def this(maxAttempts: Int, durationInMillis: Long) = this(maxAttempts, durationInMillis, maxAttempts)
}

/**
 * A rate limiter that does not actually track time, but simply limits the maximum number of actions
 * that can be performed concurrently. Both increment and decrement of the internal counter need to be called
 * manually.
 */
abstract class AbstractConcurrentRateLimiter extends RateLimiter with TimeSource with Logging {
  /**
   * Maximum number of actions that can be performed at a time.
   */
  def maxInFlight: Int

  /**
   * The initial number of actions available.
   */
  def initialMaxInFlight: Int

  require(maxInFlight >= 0, "Must allow more than 0 attempts.")

  private val remainingFlights = new AtomicInteger(initialMaxInFlight)

  /**
   * Call this method when one "flight" has been added.
   */
  def recordAction() {
    remainingFlights.decrementAndGet()
  }

  /**
   * Call this method when one "flight" has been removed.
   */
  def finishAction() {
    remainingFlights.incrementAndGet()
  }

  def actionCount: Int = maxInFlight - remainingFlights.get

  /**
   * Checks whether the RateLimiter is available.
   *
   * @return whether at least one flight was available.
   */
  def isActionAllowed: Boolean = {
    remainingFlights.get() > 0
  }

  /**
   * @return the maximum actions availale.
   */
  def maxAllowed: Int = maxInFlight

  /**
   * Run a generic function with rate limiting.
   */
  def withRateLimiting[T](f: => T): T = {
    recordAction()
    val result = f
    // If f throws, this line is skipped and the flight stays counted.
    // withRateLimitingWithExceptionHandling releases it in a finally block.
    finishAction()
    result
  }

  /**
   * Run a function with rate limiting and exception tracking.
   */
  def withRateLimitingWithExceptionHandling[T](f: => T): T = {
    try {
      recordAction()
      f
    } catch {
      case t: Throwable => {
        throw t
      }
    } finally {
      finishAction()
    }
  }
}
