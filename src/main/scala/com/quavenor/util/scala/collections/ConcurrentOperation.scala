/*
 * Runs an operation over each input in parallel and returns the defined results in input order,
 * dropping inputs whose operation returned None or threw. Each input is wrapped in a
 * RunnableWithResult, which stores the result and passes any Throwable to the exception handler.
 * runConcurrently waits without limit on global futures, while runWithPool uses a fixed pool and a
 * millisecond timeout.
 */
package com.quavenor.util.scala.collections

import java.util.concurrent.{ThreadPoolExecutor, TimeUnit, SynchronousQueue}
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration

import com.quavenor.util.log.Logging

object ConcurrentOperation {

  def runConcurrently[I, T](inputs: Seq[I], exceptionHandler: ConcurrentOperationExceptionHandler = LoggingConcurrentOperationExceptionHandler) (operation: I => Option[T]): Seq[T] = {
    inputs.
      map(input => Future {
        val runnable = new RunnableWithResult[I,T](input, operation, exceptionHandler)
        runnable.run()
        runnable.result
      }).
      map(future => Await.result(future, Duration.Inf)).
      filter(option => option.isDefined).
      map(option => option.get)
  }

  def runWithPool[I, T](poolSize: Int, inputs: Seq[I], timeout: Long, exceptionHandler: ConcurrentOperationExceptionHandler = LoggingConcurrentOperationExceptionHandler) (operation: I => Option[T]): Seq[T] = {
    val queue = new SynchronousQueue[Runnable]
    val executor = new ThreadPoolExecutor(poolSize, poolSize, 5000L, TimeUnit.MILLISECONDS, queue)
    // The SynchronousQueue holds no tasks, so when all poolSize threads are busy the next input
    // runs on the calling thread.
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy())
    val runnables = inputs.map(input => new RunnableWithResult[I, T](input, operation, exceptionHandler))
    runnables.foreach(executor.execute(_))
    executor.shutdown()
    val done = executor.awaitTermination(timeout, TimeUnit.MILLISECONDS)
    // On timeout, runnables that have not finished still hold None and are dropped below.
    if (!done) {
      exceptionHandler.handleException(new IllegalStateException("Operations timed out."))
    }
    runnables.map(_.result).filter(_.isDefined).map(_.get)
  }

  /**
   * Catches any Throwable here and delegates to the specified exception handler.
   */
  class RunnableWithResult[I, T](input: I, operation: I => Option[T], exceptionHandler: ConcurrentOperationExceptionHandler) extends Runnable {
    /**
     * Stays None if the operation throws.
     */
    var result: Option[T] = None

    def run() = {
      try {
        result = operation(input)
      } catch {
        case e: Throwable => exceptionHandler.handleException(e)
      }
    }
  }
}

trait ConcurrentOperationExceptionHandler {
  def handleException(throwable: Throwable)
}

object LoggingConcurrentOperationExceptionHandler extends ConcurrentOperationExceptionHandler with Logging {
  def handleException(throwable: Throwable) = error(throwable)
}

object ThrowingConcurrentOperationExceptionHandler extends ConcurrentOperationExceptionHandler with Logging {
  def handleException(throwable: Throwable) = {
    error(throwable)
    // Logs the throwable and then rethrows it to whichever thread called run.
    throw throwable
  }
}
