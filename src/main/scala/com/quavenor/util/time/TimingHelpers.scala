/*
 * Measures how long a block or future takes and either returns that time with the result or passes
 * it to a callback or the log. The TimingHelpers object does the measuring: wall-clock readings
 * come from a TimeSourceInterface (RealTimeSource unless one is passed), nanosecond readings from
 * System.nanoTime, and CPU time from the JVM thread MX bean. Results are wrapped in the Result
 * case classes, whose getters build Joda Durations. The TimingHelpers trait forwards to the object
 * and adds logging variants, SamplingTimer times only some calls, and TimingImplicits lets any
 * expression be timed through an implicit class.
 */
package com.quavenor.util.time

import scala.concurrent.{ExecutionContext, Future}
import com.quavenor.util.log.Logging
import org.joda.time.Duration
import java.lang.management.ManagementFactory

case class ResultWithTypedTime[T, TimeUnit](result: T, time: TimeUnit ) {
  /**
   * A Nanos time is cut to whole milliseconds, so Nanos(2500000) gives 2.5 ms and a 2 ms Duration.
   * Any other time goes to Joda's Object-taking Duration constructor unchanged.
   */
  def duration = time match {
    case nanos: Nanos => new Duration(nanos.ms.toLong)
    case other => new Duration(other)
  }
}

case class ResultWithCpuTime[T](result:T, cpuTime: Nanos, wallClockTime: Long) {
  def cpuDuration = new Duration(cpuTime.ms.toLong)
  def wallClockDuration = new Duration(wallClockTime)
}

case class ResultNanoWithCpuTime[T](result:T, cpuTime: Nanos, wallClockTime: Nanos) {
  def cpuDuration = new Duration(cpuTime.ms.toLong)
  def wallClockDuration = new Duration(wallClockTime.ms.toLong)
}

case class ResultWithTime[T](result: T, time: Long) {
  def duration = new Duration(time)
}

/**
 * Wraps a count of nanoseconds without boxing; Nanos(1500000).ms is 1.5.
 */
case class Nanos(num: Long) extends AnyVal {
  def ms: Double = num / 1000000.0
  def - (other: Nanos) = Nanos(num - other.num)
  def + (other: Nanos) = Nanos(num + other.num)
}

object TimingHelpers {
  private val defaultTimeSource = RealTimeSource

  def runAndTime[T](fn: => T, timeSource: TimeSourceInterface = defaultTimeSource): ResultWithTime[T] = {
    import timeSource._

    // Holds the start reading until the finally block overwrites it with the elapsed time. If fn
    // throws, the exception propagates and no result is built.
    var time = now

    val result = try {
      fn
    }
    finally {
      time = now - time
    }

    ResultWithTime(result, time)
  }

  /**
   * The start is read before fn is evaluated, so the time includes building the future. The end is
   * read only when it succeeds; a failed future stays failed with no timing.
   */
  def runFutureAndTime[T](fn: => Future[T], timeSource: TimeSourceInterface = defaultTimeSource)(implicit ec: ExecutionContext): Future[ResultWithTime[T]] = {
    val start = timeSource.now
    fn map { result =>
      val diff = timeSource.now - start
      ResultWithTime(result, diff)
    }
  }

  def runAndTimeNanos[T](fn: => T): ResultWithTypedTime[T, Nanos] = {
    var time = nanoTime

    val result = try {
      fn
    }
    finally {
      time = nanoTime - time
    }

    ResultWithTypedTime(result, time)
  }

  def timeTaken[T](fn: => T) : Long = {
    runAndTime(fn).time
  }

  def withTime[T](timing: Long => Unit,timeSource: TimeSourceInterface = defaultTimeSource)(fn: => T): T = {
    val startTime = timeSource.now

    // The callback runs in finally, so it gets the elapsed time even when fn throws, and the
    // exception is rethrown afterwards.
    try {
      fn
    } finally {
      timing(timeSource.now - startTime)
    }
  }

  def nanoTime: Nanos = Nanos(System.nanoTime())

  def runAndCpuTime[T](fn: => T, timeSource: TimeSourceInterface = defaultTimeSource): ResultWithCpuTime[T] = {
    var wallClockTime = timeSource.now
    // Thread CPU time counts only work on the calling thread; work that fn hands to other threads
    // is left out.
    var cpuTime = Nanos(ManagementFactory.getThreadMXBean.getCurrentThreadCpuTime)

    val result = try fn finally {
      cpuTime = Nanos(ManagementFactory.getThreadMXBean.getCurrentThreadCpuTime) - cpuTime
      wallClockTime = timeSource.now - wallClockTime
    }

    ResultWithCpuTime(result, cpuTime, wallClockTime)
  }

  def runNanoAndCpuTime[T](fn: => T): ResultNanoWithCpuTime[T] = {
    var wallClockTime = Nanos(System.nanoTime())
    var cpuTime = Nanos(ManagementFactory.getThreadMXBean.getCurrentThreadCpuTime)

    val result = try fn finally {
      cpuTime = Nanos(ManagementFactory.getThreadMXBean.getCurrentThreadCpuTime) - cpuTime
      wallClockTime = Nanos(System.nanoTime()) - wallClockTime
    }

    ResultNanoWithCpuTime(result, cpuTime, wallClockTime)
  }

}

/**
  * This can be used to mixin timing helper methods to any class.
  */
trait TimingHelpers extends Logging {

  protected def runAndTime[T](fn: => T) = TimingHelpers.runAndTime(fn)
  protected def timeTakenNanos[T](fn: => T) : Nanos = TimingHelpers.runAndTimeNanos(fn).time
  protected def timeTaken[T](fn: => T) : Long = TimingHelpers.timeTaken(fn)
  protected def withTime[T](timing: Long => Unit)(fn: => T): T = TimingHelpers.withTime(timing)(fn)

  /**
   * Unlike withTime, g is called only when f returns normally; a throwing f skips g.
   */
  protected def runWithTimeProcessing[T](g: Long => Unit)(f: => T): T = {
    val time = TimingHelpers.runAndTime(f)
    g(time.time)
    time.result
  }

  protected def runFutureWithTimeProcessing[T](g: Long => Unit)(f: => Future[T])(implicit ec: ExecutionContext): Future[T] = {
    TimingHelpers.runFutureAndTime(f) map { time =>
      g(time.time)
      time.result
    }
  }

  /**
   * Passes the raw start and end readings of RealTimeSource, not their difference, even when fn
   * throws.
   */
  protected def withStartEndTimes[T](startEndTimes: (Long, Long) => Unit)(fn: => T): T = {
    val defaultTimeSource = RealTimeSource
    val time = defaultTimeSource.now

    try {
      fn
    } finally {
      startEndTimes(time, defaultTimeSource.now)
    }
  }

  /**
   * logMsg is by-name and is built inside the callback, after fn has finished.
   */
  protected def debugTime[T](logMsg: => String)(fn: => T): T = withTime(t => debug(logMsg + " in ms: " + t))(fn)

  protected def infoTime[T](logMsg: String)(fn: => T): T = withTime(t => info(logMsg + " in ms: " + t))(fn)

  protected def infoCriticalTelemetryTime[T](logMsg: String)(fn: => T): T =
    withTime(t => infoCriticalTelemetry(logMsg + " in ms: " + t))(fn)

  /**
   * Logs only when the time is strictly greater: with slowMillis 100, 100 ms is silent and 101 ms
   * is logged.
   */
  protected def infoTimeIfSlowT[T](slowMillis: Long)(logMsg: String)(fn: => T): T = {
    withTime { (timeTaken: Long) =>
      if (timeTaken > slowMillis) {
        info(logMsg + " in ms: " + timeTaken)
      }
    }(fn)
  }

  protected def runAndCpuNanos[T](fn: => T): ResultWithCpuTime[T] = TimingHelpers.runAndCpuTime(fn)

  protected def runNanoAndCpuNanos[T](fn: => T): ResultNanoWithCpuTime[T] = TimingHelpers.runNanoAndCpuTime(fn)

}

/**
  * Class that allows users to perform expensive operations (profiling a codepath with nanotime) once every so often.
  * Especially useful for hot paths.
  * @param sampleRate determines how often the timer takes a sample: once every sampleRate calls
  */
class SamplingTimer(sampleRate: Long) extends TimingHelpers {
  var samplesTaken = 0L
  var lastSample: Nanos = Nanos(0)
  /**
   * The counter starts at 0, so the first call is timed. With sampleRate 3, calls 1, 4 and 7 are
   * timed, and the rest return the last sample. A sampleRate of 0 makes the modulo throw
   * ArithmeticException, and if a timed f throws, the counter does not advance.
   */
  def samplingTimeNanos(f: => Unit): Nanos = {
    if (samplesTaken % sampleRate == 0) {
      lastSample = timeTakenNanos(f)
    } else {
      f
    }
    samplesTaken += 1
    lastSample
  }
}

trait TimingImplicits {
  /**
   * fn is by-name, so each timing method on one wrapper evaluates it again. Calling timingDt and
   * then timingLogDt runs the expression twice.
   */
  final implicit class RunWithTiming[T](fn: => T) extends Logging {
    def timingResultAndDt: (T, Long) = {
      // The start is read before the tuple is built, and fn runs as its first element, before the
      // end reading.
      val time = System.currentTimeMillis
      (fn, System.currentTimeMillis - time)
    }
    def timingDt: Long = timingResultAndDt._2
    def timingLogDt(description: String, name: String = "run", output: String => Unit = info(_)): T = {
      val (result, dt) = timingResultAndDt
      // With description "load" and dt 42 this outputs: load [runDt='42ms'].
      output("%s [%sDt='%dms']".format(description, name, dt))
      result
    }
    def timingLogDebugDt(description: String, name: String = "run"): T = timingLogDt(description, name, debug(_))

    def timingResultAndDtNanos: (T, Long) = {
      val time = System.nanoTime
      (fn, System.nanoTime - time)
    }
    def timingDtNanos: Long = timingResultAndDtNanos._2
    def timingLogDtNanos(description: String, name: String = "run", output: String => Unit = info(_)): T = {
      val (result, dt) = timingResultAndDtNanos
      output("%s [%sDt='%dns']".format(description, name, dt))
      result
    }
    def timingLogDebugDtNanos(description: String, name: String = "run"): T = timingLogDtNanos(description, name, debug(_))
  }
}

/**
 * Lets callers import TimingImplicits._ instead of mixing in the trait.
 */
object TimingImplicits extends TimingImplicits
