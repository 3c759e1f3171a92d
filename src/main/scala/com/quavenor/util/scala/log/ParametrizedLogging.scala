/*
 * Routes a log call to the Logging method chosen by an integer level, so the level can be passed
 * around as data. Both overloads use the same level table.
 */
package com.quavenor.util.scala.log

import com.quavenor.util.Util
import com.quavenor.util.log.Logging

/**
 * Adds the possibility of logging via a parameter (Debug, Info, ...) which is handy
 *   at times.
 */
trait ParametrizedLogging extends Logging {
  def log(level: Int, msg: String, params: Any*) {
    // The capitalised vals are stable identifiers, so each case compares level by equality.
    // DoNotLog does nothing, and any other value, for example 7, throws IllegalArgumentException.
    level match {
      case DoNotLog => Util.noop()
      case Debug => debug(msg, params: _*)
      case Info => info(msg, params: _*)
      case Warn => warn(msg, params: _*)
      case Error => error(msg, params: _*)
      case Trace => trace(msg, params: _*)
      case other => throw new IllegalArgumentException("Invalid level: %d".format(other))
    }
  }

  def log(level: Int, ex: Throwable, msg: String, params: Any*) {
    level match {
      case DoNotLog => Util.noop()
      case Debug => debug(ex, msg, params: _*)
      case Info => info(ex, msg, params: _*)
      case Warn => warn(ex, msg, params: _*)
      case Error => error(ex, msg, params: _*)
      case Trace => trace(ex, msg, params: _*)
      case other => throw new IllegalArgumentException("Invalid level: %d".format(other))
    }
  }

  val DoNotLog: Int = -1
  val Debug: Int = 0
  val Info: Int = 1
  val Warn: Int = 2
  val Error: Int = 3
  val Trace: Int = 4
}
