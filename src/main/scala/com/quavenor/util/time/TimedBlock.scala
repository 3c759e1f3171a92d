package com.quavenor.util.time

import com.quavenor.util.Util
import scala.util.control.NonFatal

/**
 * Similar to logging block, but for collecting performance data. Example:
 *
 * def someMethod() {
 *   TimedBlock("Computing PI") {
 *     ... some code
 *   }
 * }
 *
 * This would print something like:
 * 2013/02/22 10:30:20,123 [sessionId=123ffa] START Computing PI
 * .
 * .
 * 2013/02/22 10:30:29,456 [sessionId=123ffa] DONE Computing PI (took: 9269ms)
 *
 * You can also specify your own logger methods, if you want to use different logging. Example:
 *
 * TimedBlock("clientRequestNotFound(" + clientId + ", " + requestId + ")",
 * { m => clientMessageCollector.info(m) }, // done message will go here
 * { m => clientMessageCollector.error(m) } // start message will go here
 * ) {
 * ...
 * }
 *
 * By default the done message is logged at info level and the start message at debug level.
 *
 * In some cases you may want to start a timer (Stopwatch) instead, especially if you need to return from the enclosing method.
 */
object TimedBlock extends TimeFormats with TimeSource {
  def apply[T](name: String,
      finishPrinter: String => Unit = info(_),
      startPrinter: String => Unit = debug(_))(func: => T): T = {
    val start = now

    // A def, so elapsed time is measured when each finish message is built, not when the block
    // starts.
    def timeTaken: String = ago(start) + "ms"

    // One id per call, shared by START and DONE or FAIL so the pair can be matched in logs.
    val sessionId = "[sessionId=" + Util.formatHex(Util.createId) + "]"

    startPrinter(sessionId + " START " + name)
    try {
      val res = func
      finishPrinter(sessionId + " DONE " + name + " (took: " + timeTaken + ")")
      return res
    } catch {
      // Fatal errors and control-flow throwables skip the FAIL message; others are logged, then
      // rethrown.
      case NonFatal(e) => {
        finishPrinter(sessionId + " FAIL " + name + " (after: " + timeTaken + ") with " + e)
        throw e
      }
    }
  }
}
