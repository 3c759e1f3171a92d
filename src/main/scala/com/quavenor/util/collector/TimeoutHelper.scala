package com.quavenor.util.collector

import java.util.concurrent.{Callable, Executors, TimeUnit, TimeoutException}

import com.google.common.util.concurrent.SimpleTimeLimiter
import com.quavenor.util.log.Logging

import scala.util.Try

object TimeoutHelper {

  var testOverrideTimeout: Option[Long] = None

  def defaultInitialTimeout: Long = {
    import com.quavenor.util.time.TimeConstants._

    // The override is read on every call, so setting testOverrideTimeout changes the default for
    // every later call, not just new instances.
    testOverrideTimeout.getOrElse(5.secondsAsMs)
  }
  val defaultAttempt = 3
  def doubleTimeoutBackoff(timeoutIn: Long): Long = timeoutIn * 2
}

trait TimeoutHelper extends Logging {

  import TimeoutHelper._

  /**
   * Built once per instance, so fn always runs on a thread from this pool rather than on the
   * caller's thread.
   */
  protected val timeLimiter = SimpleTimeLimiter.create(executorServiceForTimeLimiter)

  protected def executorServiceForTimeLimiter = Executors.newCachedThreadPool()

  /**
   * Like [[withTimeoutRetry]] but automatically wraps result in a Try
   */
  protected def tryWithTimeoutRetry[T](
    initialTimeout: Long = defaultInitialTimeout,
    backOffFn: (Long => Long) = doubleTimeoutBackoff,
    maxAttempts: Int = defaultAttempt,
    retryOnTimeoutOnly: Boolean = true,
    logFailures: Boolean = false)(fn: => T): Try[T] = {
    Try(withTimeoutRetry(initialTimeout, backOffFn, maxAttempts, retryOnTimeoutOnly, logFailures)(fn))
  }

  /**
   * Executes a method with a timeout, with the ability to add retries with backoff.  Can be used to wrap calls to
   * methods that can hang and never returns. Please note that it is not a good idea to do this typically the hanging
   * method will hold on to some resource which will never be released and over time the code will run out of resources.
   *
   * Defaults provided to this method (3 attempts, 5 sec initial timeout doubled on each retry) probably should
   * not be used as is in typical cases.
   *
   * Note:
   * 1. There is possibility for multiple side effects on timeout.
   * 2. This API implicitly assumes that fn is idempotent and can be called multiple times safely.
   * 3. It is left to the caller to make sure that fn is idempotent.
   */
  protected def withTimeoutRetry[T](
    initialTimeout: Long = defaultInitialTimeout,
    backOffFn: (Long => Long) = doubleTimeoutBackoff,
    maxAttempts: Int = defaultAttempt,
    retryOnTimeoutOnly: Boolean = true,
    logFailures: Boolean = false)(fn: => T): T = {
    var res: Option[T] = None
    var timeout = initialTimeout
    var attempt = 1
    while (res.isEmpty) {
      try {
        res = Some(withTimeout(timeout)(fn))
      } catch {
        case e: TimeoutException =>
          if (logFailures) {
            debug(s"Failure executing operation. Call is not return in $timeout.")
          }
          // On the last attempt a timeout is rethrown instead of retried.
          if (attempt == maxAttempts) {
            throw e
          }
        case e: Exception =>
          if (logFailures) {
            debug(e, s"Failure executing operation. Call throw exception ${e.getMessage}")
          }
          // With retryOnTimeoutOnly set, any non-timeout exception propagates at once, even on the
          // first attempt.
          if (retryOnTimeoutOnly || attempt == maxAttempts) {
            throw e
          }
      }
      // The timeout grows after every pass. With the defaults the three attempts get 5000, 10000
      // and 20000 ms.
      timeout = backOffFn(timeout)
      attempt += 1
    }
    res.get
  }

  /**
   * Like [[withTimeout]] but automatically wraps result in a Try
   */
  protected def tryWithTimeout[T](timeout: Long = defaultInitialTimeout)(fn: => T): Try[T] = {
    Try(withTimeout(timeout)(fn))
  }

  /**
   * Executes the provided method and returns result if call completes before provided timeout else
   * throws a [[java.util.concurrent.TimeoutException]].
   *
   * @param timeout Timeout (in millis)
   * @param fn method to execute
   * @throws java.util.concurrent.TimeoutException
   * @return result of method execution from first invocation
   */
  protected def withTimeout[T](timeout: Long = defaultInitialTimeout)(fn: => T): T = {
    val c = new Callable[T] {
      override def call(): T = fn
    }
    // Timeout values here are always milliseconds.
    timeLimiter.callWithTimeout(c, timeout, TimeUnit.MILLISECONDS)
  }

}
