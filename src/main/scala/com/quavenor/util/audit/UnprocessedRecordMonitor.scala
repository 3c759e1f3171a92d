package com.quavenor.util.audit

import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource

/**
 * Periodically looks for records that haven't been processed for a sufficiently long period of time,
 * reports them and logs them as errors.
 */
class UnprocessedRecordMonitor[T](name: String,
                                  findUnprocessedRecords: Duration => Iterator[T],
                                  ageForRecords: () => Duration,
                                  checkingFrequency: () => Duration,
                                  enabled: () => Boolean,
                                  unprocessedRecordsLoggingLimit: () => Int,
                                  reportUnprocessedRecordsOpt: Option[Seq[T] => Unit]) extends Logging with TimeSource {
  private val _running = new AtomicBoolean(false)
  private var checkingThread: Thread = _
  private val checker: Runnable =
    new Runnable {
      override def run(): Unit = {
        while (_running.get()) {
          try {
            // Age, frequency, enabled flag and limit are re-read every pass, so changes apply
            // without a restart.
            checkForUnProcessedRecords(ageForRecords())
          } catch {
            // Rethrow Scala control-flow throwables rather than logging them, so they still end
            // the loop.
            case ce: scala.util.control.ControlThrowable => throw ce
            case err: Throwable => error(err, "error in polling loop")
          } finally {
            // Waiting in finally means a failed check also pauses before the next pass instead of
            // spinning.
            sleep(checkingFrequency().toMillis)
          }
        }
      }
    }

  /**
   * Start monitoring unprocessed records. This is idempotent.
   */
  def start(): Unit = {
    if (_running.compareAndSet(false, true)) {
      // A thread runs once, so each start gets a new one.
      checkingThread = NamedThreadFactory.ofDaemonThreads(name + "-checker").newThread(checker)
      checkingThread.start()
    }
  }

  /**
   * Stop monitoring unprocessed records. This is idempotent.
   */
  def stop(): Unit = {
    if (_running.compareAndSet(true, false)) {
      checkingThread.interrupt()
    }
  }

  /**
   * Returns how many records were found, or 0 while disabled.
   */
  def checkForUnProcessedRecords(ageForRecords: Duration): Int = {
    if (enabled()) {
      // Materialize the iterator once; it is traversed for the report, the count and the logged
      // sample.
      val unprocessedRecords = findUnprocessedRecords(ageForRecords).toSeq

      if (unprocessedRecords.nonEmpty) {
        reportUnprocessedRecordsOpt.foreach(report => report(unprocessedRecords))

        val limit = unprocessedRecordsLoggingLimit()
        error(s"Got ${unprocessedRecords.size} unprocessed records. Top ${limit} are " +
          unprocessedRecords.take(limit).mkString(","))
      }
      unprocessedRecords.size
    } else {
      0
    }
  }
}
