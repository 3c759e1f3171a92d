package com.quavenor.util.concurrent

import com.quavenor.util.log.Logging

import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

/**
 * A wrapper around [[java.util.concurrent.ScheduledThreadPoolExecutor]] which provides a similar service as
 * [[java.util.concurrent.ScheduledThreadPoolExecutor.scheduleWithFixedDelay]] - with the exception that the delay
 * between executions can vary.
 */
class ScheduledThreadPoolVariableRateExecutor(corePoolSize: Int, threadFactory: ThreadFactory)
  extends ScheduledThreadPoolExecutor(corePoolSize, threadFactory)
  with Logging {
  /**
   * Variation of [[java.util.concurrent.ScheduledThreadPoolExecutor.scheduleWithFixedDelay]] which allows a
   * different (dynamically calculated) delay between each execution.
   *
   * @param job Task to execute.
   * @param initialDelay Initial schedule delay
   * @param delay Delay until next execution - to be added to when the execution of the job finished.
   * @param unit Time Unit
   * @return Future which can be cancelled
   */
  def scheduleWithVariableDelay(job: Runnable, initialDelay: Long, delay: => Long, unit: TimeUnit): Future[_] = {
    val cancelled = new AtomicBoolean(false)
    val currentFuture = new AtomicReference[Option[Future[_]]](None)

    def scheduleIfRunning(command: Runnable,
      delay: Long,
      unit: TimeUnit): Option[ScheduledFuture[_]] = {
      if (!cancelled.get()) {
        Some(schedule(command, delay, unit))
      } else {
        None
      }
    }

    val jobWrapper = new Runnable {
      override def run(): Unit = {
        try {
          job.run()
        } catch {
          // Only Exceptions are caught, so rescheduling still happens after a failed run; an Error
          // skips it and ends the chain.
          case e: Exception =>
            error(e, "Exception while running ScheduledExecutor scheduled task")
        }

        // delay is by-name, so it is re-evaluated after every run and counts from when the job
        // finished. Once cancelled, None is stored and the chain stops.
        currentFuture.set(scheduleIfRunning(this, delay, unit))
        // A cancel that came after the check above has missed this run, so it is cancelled here.
        if (cancelled.get()) currentFuture.getAndSet(None).foreach(_.cancel(false))
      }
    }

    currentFuture.set(scheduleIfRunning(jobWrapper, initialDelay, unit))

    new Future[Unit] {
      override def cancel(mayInterruptIfRunning: Boolean): Boolean = {
        // The future is cleared before the flag is set.
        val previousFuture = currentFuture.getAndSet(None)
        cancelled.set(true)
        // Returns false when no run is pending.
        previousFuture.exists(_.cancel(mayInterruptIfRunning))
      }

      override def isCancelled: Boolean = cancelled.get()

      override def isDone: Boolean = false

      override def get(): Unit = Unit

      override def get(timeout: Long, unit: TimeUnit): Unit = Unit
    }
  }

  /**
   * See above.
   */
  def scheduleWithVariableDelay(initialDelay: Long, delay: => Long, unit: TimeUnit)(job: => Unit): Future[_] = {
    val jobWrapper = new Runnable {
      // job is by-name, so it is evaluated anew on each run.
      override def run(): Unit = job
    }
        scheduleWithVariableDelay(jobWrapper, initialDelay, delay, unit)
  }
}
