package com.quavenor.util.retry

import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import scala.annotation.tailrec
import scala.util.Random

/**
 * Utility for a somewhat scala-ish retrying of ill-behaved code.
 *
 * Use this carefully, note that by using this, every failure of the op will be ignored, even
 * if the error or exception is not retriable (like authentication failure etc). I recommend
 * using @see #ifExceptionThrown with the exceptions that can be retried. (Or have it know about
 * non retryable exceptions).
 */
object Retry extends TimeSource with Logging {
  /**
   * @param factor multiplication factor to get the next sleep time
   * @param maxSleep the number to return if the calculated value is larger
   * @return sleepTime * factor, capped at maxSleep
   */
  def factorBackoff(factor: Double, maxSleep: Long)(sleepTime: Long) = {
    // The product is truncated toward zero. For example, factor 1.5 and sleepTime 1000 give 1500,
    // which is then capped at maxSleep.
    maxSleep min (sleepTime * factor).toLong
  }

  def noBackoff(sleepTime: Long) = sleepTime

  def constantBackOff(backOffTime: Long)(sleepTime: Long) = backOffTime

  /** Adds a random duration between [0..maxJitter) */
  def jitter(maxJitter: Long)(sleepTime: Long) = {
    // The remainder of nextLong has magnitude below upTo, so abs gives a value in [0, upTo).
    // maxJitter must be positive, because a zero divisor throws ArithmeticException.
    def randomLong(upTo: Long) = math.abs(Random.nextLong() % upTo)

    sleepTime + randomLong(maxJitter)
  }

  /**
   * Standard exponential backoff with a very limited amount of jitter added so that we cap out at maxSleep msec.
   */
  def exponentialBackOffWithJitter(jitterPercent: Int, maxSleep: Long)(sleepTime: Long) = {
    // The nextInt bound must be at least 1, so sleepTime * jitterPercent / 100 must be positive or
    // IllegalArgumentException is thrown. For example, sleepTime 1000 and jitterPercent 10 give a
    // jitter in [0, 100), so the result is 2000 to 2099 before the maxSleep cap.
    val jitter = Random.nextInt((sleepTime * jitterPercent / 100).toInt)
    (sleepTime * 2 + jitter) min maxSleep
  }

  /**
   * Backs off conditionally based on <code>conditionChecker</code>
   * @param exception exception thrown by the function to backoff
   * @param conditionChecker type of function to check condition on some/all of the exception fields
   * @param trueBackOff backoff function to call if conditionChecker returns true
   * @param failBackOff backoff function to call if conditionChecker returns false
   * @return amount to backoff
   */
  def conditionalBackOff(conditionChecker: Exception => Boolean = (e: Exception) => true,
                         trueBackOff: Long => Long = sleepTime => noBackoff(sleepTime),
                         failBackOff: Long => Long = sleepTime => noBackoff(sleepTime))(exception: Exception,
                                                                                        sleepTime: Long) =
    // With the defaults (an always-true checker and noBackoff), this returns sleepTime unchanged.
    if (conditionChecker(exception))
      trueBackOff(sleepTime)
    else
      failBackOff(sleepTime)

  /**
   * Runs operation until a result is returned. Artificially slows down the operation with
   * the given backoff.
   * @return the first defined return value.
   */
  @tailrec
  def untilConditionMet[T](sleepTime: Long,
                           backoff: Long => Long = sleepTime => noBackoff(sleepTime))
                          (operation: () => Option[T]): Option[T] = {
    // The recursion is a tail call (@tailrec), so an unbounded number of retries does not grow the
    // stack.
    operation() match {
      // Because of erasure, this matches any Some, and the same instance is returned.
      case s: Some[T] => s
      case None =>
        // A non-positive sleep skips sleeping but still feeds the backoff. With noBackoff and 0,
        // this retries without pause and without a bound.
        if (sleepTime > 0) {
          sleep(sleepTime)
        }
        // Repeat with the backed-off sleep time
        untilConditionMet(backoff(sleepTime), backoff)(operation)
    }
  }

  def apply[T](maxAttempts: Int)(operation: Int => Option[T]): Option[T] = {
    apply(maxAttempts, 0L)(operation)
  }

  def apply[T](maxAttempts: Int, sleepTime: Long)(operation: Int => Option[T]): Option[T] = {
    apply(maxAttempts, sleepTime, sleepTime => noBackoff(sleepTime))(operation)
  }

  def apply[T](maxAttempts: Int, sleepTime: Long, backoff: Long => Long)
              (operation: Int => Option[T]): Option[T] = {
    var attemptsLeft = maxAttempts
    var currentSleep = sleepTime
    while (attemptsLeft >= 1) {
      // operation receives attemptsLeft, counting down to 1. A maxAttempts below 1 returns None
      // without calling it.
      operation(attemptsLeft) match {
        case s: Some[T] => return s
        case None =>
          if (currentSleep > 0) {
            sleep(currentSleep)
          }
          currentSleep = backoff(currentSleep)
      }
      attemptsLeft -= 1
    }
    None
  }

  /**
   * Retries until no exception is thrown.
   */
  def untilNothingThrown[T](millisBeforeFirstRetry: Long,
                            backoffFn: Long => Long,
                            logFailures: Boolean = false,
                            logFailuresAsErrorIfEnabled: Boolean = false)
                           (fn: => T): T =
    // The booleans become constant predicates that ignore the exception.
    untilNothingThrownWithPredicateLogging[T](millisBeforeFirstRetry, backoffFn,
      (t: Exception) => logFailures, (t: Exception) => logFailuresAsErrorIfEnabled)(fn)

  /**
   * Retries until no exception is thrown. The difference from above is that we only log if the `logFailures` predicate is true
   */
  def untilNothingThrownWithPredicateLogging[T](millisBeforeFirstRetry: Long,
                            backoffFn: Long => Long,
                            logFailures: Exception => Boolean,
                            logFailuresAsErrorIfEnabled: Exception => Boolean = (t : Exception) => false)
                           (fn: => T): T = {
    var millisToSleep = millisBeforeFirstRetry
    var res: Option[T] = None

    // The loop tests for an Option rather than null, so an fn that returns null still ends it.
    while (res.isEmpty) {
      try {
        res = Some(fn)
      } catch {
        // Only Exceptions are retried. Errors escape immediately.
        case e: Exception =>
          if (logFailures(e)) {
            // Logging at error level needs both predicates true. Otherwise a logged failure goes
            // to warn.
            if (logFailuresAsErrorIfEnabled(e))
              error(e, s"Failure executing operation. Will retry in $millisToSleep ms")
            else
              warn(e, s"Failure executing operation. Will retry in $millisToSleep ms")
          }
          sleep(millisToSleep)
          millisToSleep = backoffFn(millisToSleep)
      }
    }

    res.get
  }

  def ifExceptionThrown[T](maxAttempts: Int, sleepTime: Long,
                           backoffFn: Long => Long = sleepTime => noBackoff(sleepTime),
                           logFailures: Boolean = false)(fn: Int => T) = {
    ifSpecifiedExceptionThrown[T, Exception](maxAttempts, sleepTime, backoffFn, logFailures)(fn)
  }

  /**
   * Retries if a certain type of exceptions is thrown.
   */
  def ifSpecifiedExceptionThrown[T, E <: Throwable](maxAttempts: Int,
                                                    sleepTime: Long,
                                                    backoffFn: Long => Long = sleepTime => noBackoff(sleepTime),
                                                    logFailures: Boolean = false)(fn: Int => T)
                                                   (implicit m: scala.reflect.ClassTag[E]): T = {
    // The ClassTag recovers the erased E. isInstance also accepts subclasses of E.
    ifPredicateAcceptsThrownException[T](maxAttempts, sleepTime,
      (t: Throwable) => m.runtimeClass.isInstance(t), backoffFn, logFailures)(fn)
  }

  /**
   * Retries if an exception different from the specified one is thrown.
   */
  def ifOtherThanSpecifiedExceptionThrown[T, E <: Throwable](maxAttempts: Int, sleepTime: Long,
                                                             backoffFn: Long => Long = sleepTime => noBackoff(sleepTime),
                                                             logFailures: Boolean = false)(fn: Int => T)
                                                            (implicit m: scala.reflect.ClassTag[E]): T = {
    ifPredicateAcceptsThrownException[T](maxAttempts, sleepTime,
      (t: Throwable) => !m.runtimeClass.isInstance(t), backoffFn, logFailures)(fn)
  }

  /**
   * Retries if the predicate function evaluates to true when applied to the caught exception.
   */
  def ifPredicateAcceptsThrownException[T](maxAttempts: Int,
                                           sleepTime: Long,
                                           canRetry: Throwable => Boolean,
                                           backoffFn: Long => Long = sleepTime => noBackoff(sleepTime),
                                           logFailures: Boolean = false)(fn: Int => T): T = {
    require(maxAttempts >= 1, "must attempt at least one time")
    try {
      // fn receives the remaining attempt count, counting down from maxAttempts to 1.
      fn(maxAttempts)
    } catch {
      case e: Throwable =>
        // On the last attempt, or when canRetry rejects it, the original Throwable is rethrown,
        // including fatal errors.
        if (maxAttempts == 1 || !canRetry(e)) {
          throw e
        } else {
          if (logFailures) {
            warn(e, s"[remainingAttempts=$maxAttempts] Failure executing operation. Will retry in $sleepTime ms")
          }
          if (sleepTime > 0) {
            sleep(sleepTime)
          }
          // This call sits inside try/catch, so it is not a tail call and stack depth grows with
          // maxAttempts.
          ifPredicateAcceptsThrownException[T](maxAttempts - 1, backoffFn(sleepTime), canRetry, backoffFn, logFailures)(fn)
        }
    }
  }

  /**
   * Retries until no exception that can be retried is thrown and the predicate `keepTrying` returns true.
   * `keepTrying` is a direct equivalent of the maxAttempts parameter in other methods. It is made a predicate
   * instead of a simple counter in order to allow for other types of conditions to be taken into account.
   *
   * @param keepTrying predicate which gets passed the number of the upcoming attempt.
   *                   It is evaluated after an invokation of fn has thrown an exception and can be used to put a cap
   *                   on the number of retries.
   * @param initialSleepTime initial amount of time to sleep between retries of fn
   * @param canRetry a function which determines whether it makes sense to retry fn given a certain exception
   * @param backoffFn function which determines how to adjust the sleep time after each failure to execute fn
   * @param logFailures whether or not to log all failures before the last one
   * @param logFunction the logger function used if logFailures is true
   */
  def whileExceptionsAreThrown[T](keepTrying: Int => Boolean,
                                  initialSleepTime: Long,
                                  canRetry: Throwable => Boolean,
                                  backOffFn: Long => Long = sleepTime => noBackoff(sleepTime),
                                  logFailures: Boolean = false,
                                  logFunction: (Throwable, String) => Unit = warn(_: Throwable, _: String))(fn: Int => T): T = {
    // attempt starts at 1, so after the first failure keepTrying is asked about attempt 2.
    var (result, attempt, sleepTime, shouldRetry) = (Option.empty[T], 1, initialSleepTime, true)
    while (result.isEmpty && shouldRetry) {
      try {
        result = Some(fn(attempt))
      } catch {
        // The guard has side effects: it counts the failed attempt and decides whether to retry.
        // If it is false, the case does not match and the exception propagates unchanged. Fatal
        // errors are never caught.
        case scala.util.control.NonFatal(e) if {
          attempt += 1
          shouldRetry = keepTrying(attempt) && canRetry(e)
          shouldRetry
        } =>
          if (logFailures) {
            logFunction(e, s"Failure executing operation. Will retry in $sleepTime ms.")
          }
          // Backoff is applied only when sleeping, so an initial sleep of 0 stays 0 and retries
          // run without delay.
          if (sleepTime > 0) {
            sleep(sleepTime)
            sleepTime = backOffFn(sleepTime)
          }
      }
    }
    result match {
      case Some(r) => r
      case None => null.asInstanceOf[T]
    }
  }

  /**
   * Retry a few times if we get an exception, and throw a RetryException if all
   * retries fail. The description is used for logging.
   * @param maxAttempts the max number of attempts
   * @param initSleepTime initial time to sleep before retrying, in milliseconds
   * @param description operation name or description
   * @param backoff function computing the next retry time from the current one
   * @param logFailures when true, log any exceptions at warn level
   * @param completedAttempts number of attempts that have already been completed
   *                          Note: 0 should be passed in unless you have already completed
   *                          some attempts and want to increase the attempt counter by that amount
   */
  def throwIfAllFailed[T](maxAttempts: Int = 3,
                          initSleepTime: Long = 1000,
                          description: String = "",
                          backoff: Long => Long = sleepTime => noBackoff(sleepTime),
                          logFailures: Boolean = false,
                          completedAttempts: Int = 0)
                         (operation: => T): T = {
    var millisToSleep = initSleepTime
    // Earlier attempts count toward maxAttempts. If completedAttempts >= maxAttempts, operation
    // never runs and the RetryException carries no exceptions.
    var attempts = completedAttempts
    var exceptions = List[Exception]()
    val descriptionMessage = description match {
      // An empty description adds nothing. Otherwise the log text gets " on <description>".
      case "" => ""
      case s: String => s" on $s"
    }

    while (attempts < maxAttempts) {
      try {
        return operation
      } catch {
        // Only Exceptions are collected. Errors propagate without a RetryException.
        case e: Exception =>
          attempts += 1
          // Prepending keeps the most recent failure at the head, which RetryException uses as its
          // cause.
          exceptions = e :: exceptions
          // No sleep happens after the final failure.
          if (attempts < maxAttempts) {
            // don't bother warning if we aren't going to retry
            if (logFailures) {
              warn(e,
                s"Failed attempt $attempts$descriptionMessage. Will retry in $millisToSleep ms")
            }

            sleep(millisToSleep)
            millisToSleep = backoff(millisToSleep)
          }
      }
    }

    val message = s"All failed after trying $attempts times$descriptionMessage"
    error(message)
    throw new RetryException(message, exceptions)
  }

  def retryIfConditionFailed[T](maxAttempts: Int = 3,
                                initSleepTime: Long = 1000,
                                description: String = "",
                                condition: => Boolean,
                                backoff: Long => Long = sleepTime => noBackoff(sleepTime),
                                runBeforeCheck: Boolean = false,
                                returnNoneIfAllFailed: Boolean = false)
                                (operation: => T): Option[T] = {
    var millisToSleep = initSleepTime
    var attempts = 0
    var result: Option[T] = None
    val descriptionMessage = description match {
      case "" => ""
      case s: String => s" on $s"
    }

    while (attempts < maxAttempts) {
      if (runBeforeCheck) {
        // When runBeforeCheck is set, the returned result comes from the run just before the
        // condition held.
        result = Some(operation)
      }
      if (condition) {
        debug("successfully finished operation")
        // Without runBeforeCheck, a condition that already holds on the first pass returns None
        // because operation has not run yet.
        return result
      }
      if (!runBeforeCheck) {
        result = Some(operation)
      }
      attempts += 1
      if (attempts < maxAttempts) {
        sleep(millisToSleep)
        millisToSleep = backoff(millisToSleep)
      }
    }
    // Without runBeforeCheck, the last run of operation may have made the condition hold.
    if (!runBeforeCheck && result.nonEmpty && condition) {
      debug("successfully finished operation")
      return result
    }
    val message = s"All failed after trying $attempts times$descriptionMessage"
    error(message)
    if (returnNoneIfAllFailed) {
      None
    } else {
      // This is the value from the last run of operation, or None if it never ran.
      result
    }
  }

  /**
   * Retries and ignores any exception that may be thrown
   */
  def doNotThrowException
  (maxAttempts: Int,
   sleepTime: Long,
   backoffFn: Long => Long = sleepTime => noBackoff(sleepTime),
   logFailures: Boolean = false)
  (fn: Int => Unit) {
    try {
      ifExceptionThrown[Unit](maxAttempts, sleepTime, backoffFn, logFailures)(fn)
    } catch {
      // Non-fatal failures of the last attempt are swallowed. Fatal errors still propagate.
      case scala.util.control.NonFatal(e) =>
        if (logFailures) {
          error(s"All failed after trying $maxAttempts times")
        }
    }
  }

  def retryWithConditionalBackOff[T](maxAttempts: Int, sleepTime: Long, description: String = "",
                                     backoffFn: (Exception, Long) => Long =
                                     (exception: Exception, sleepTime: Long) =>
                                       conditionalBackOff()(exception, sleepTime),
                                     logFailures: Boolean = false)
                                    (fn: => T): T = {
    var attempts = 0
    var exceptions = List[Exception]()
    while (attempts < maxAttempts) {
      try {
        return fn
      } catch {
        case ex: Exception =>
          exceptions = ex :: exceptions
          attempts = attempts + 1
          // backoffFn always receives the initial sleepTime, so the delay does not compound
          // between attempts.
          val millisToSleep = backoffFn(ex, sleepTime)
          if (logFailures) {
            warn(ex, s"[remainingAttempts=${maxAttempts - attempts}] Failure executing operation. Will retry in $millisToSleep ms")
          }
          sleep(millisToSleep)
      }
    }
    // With maxAttempts below 1, fn never runs and the exception list is empty.
    val message = s"All attempts $maxAttempts failed. $description"
    throw new RetryException(message, exceptions)
  }
}

class RetryException(message: String, exceptions: List[Exception])
    extends Exception(message, if (exceptions.isEmpty) null else exceptions.head) {
  override def getMessage(): String = {
    if (exceptions.isEmpty) {
      s"$message. No retry exception caught."
    } else {
      s"$message. Last retry exception was '${exceptions.head.getMessage}' [${exceptions.head.getClass}]"
    }
  }

  def getAllExceptions: List[Exception] = exceptions
}
