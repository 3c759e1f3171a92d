package com.quavenor.util.collector

import com.quavenor.util.collector.LoggerSet.Logger

object LoggerSet {
  type Logger = String

  def empty: LoggerSet = LoggerSet("")

  def apply(requestString: String): LoggerSet = {
    val loggerNames = if ("" == requestString.trim) {
      Set.empty[String]
    } else {
      // Java split drops trailing empty entries, but an inner empty entry such as "a,,b" is kept
      // as "" after trimming.
      requestString.split(",").map(_.trim).toSet
    }
    new LoggerSet(loggerNames)
  }
}

/**
 * Used to maintain a normalized set of loggers while tailing logs files. A logger of FOO is considered an ancestor of
 * [FOO.BAR.BAZ], which in turn is an ancestor of [FOO.BAR.BAZ.BIFF]. Because we always expect to be returning subtrees,
 * we normalize every set to simplify the request
 *
 * E.g.: loggerSet.
 * This:
 * {{{
 * LoggerSet.empty + Logger("test") + Logger("test.ing")
 * }}}
 *
 * Becomes:
 * {{{
 * Set(Logger("test"))
 * }}}
 *
 * @param _loggerNames Set[Logger] to normalize and model
 */
class LoggerSet(_loggerNames: Set[Logger]) {
  implicit class RichLogger(logger: Logger) {
    /**
     * The trailing "." makes "foo" an ancestor of "foo.bar" but not of "foobar", and never of
     * itself.
     */
    def isAncestorOf(otherLogger: Logger) = otherLogger.startsWith(logger + ".")
  }

  val loggers: Set[Logger] = normalize(_loggerNames)

  def normalize(loggers: Set[Logger]): Set[Logger] = {
    // Each name is checked against the whole input set, e.g. {a, a.b, a.b.c, d} becomes {a, d}.
    loggers.filterNot(logger => loggers.exists(_.isAncestorOf(logger)))
  }

  def +(name: Logger): LoggerSet = {
    // Re-normalizes, so adding "a.b" to {a} leaves {a}.
    new LoggerSet(loggers + name)
  }

  override def toString = {
    loggers.mkString(",")
  }
}
