package com.quavenor.util.log

import com.quavenor.util.Util

/**
 * Usually applications don't have to log at a specified log level (trace, debug, info...). This trait is useful in
 * cases where one needs to create generic systems that need to log at particular levels.
 */
trait ParametrizedLogging extends Logging {

  val DoNotLog = -1
  val Debug = 0
  val Info = 1
  val Warn = 2
  val Error = 3
  val Trace = 4

  def log(level: Int, msg: String) {
    // Capitalized names in these cases are matched against the vals above by equality; a lowercase
    // name would bind any level instead.
    level match {
      case DoNotLog => Util.noop()
      case Debug => debug(msg)
      case Info => info(msg)
      case Warn => warn(msg)
      case Error => error(msg)
      case Trace => trace(msg)
      case _ => throw new IllegalArgumentException("Invalid level: %d".format(level))
    }
  }

  /**
   * DoNotLog has no case here, so passing it with an exception throws IllegalArgumentException.
   */
  def log(level: Int, ex: Throwable, msg: String) {
    level match {
      case Debug => debug(ex, msg)
      case Info => info(ex, msg)
      case Warn => warn(ex, msg)
      case Error => error(ex, msg)
      case Trace => trace(ex, msg)
      case _ => throw new IllegalArgumentException("Invalid level: %d".format(level))
    }
  }
}
