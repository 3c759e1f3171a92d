/*
 * Gives any class SLF4J logging methods that format messages with String.format and put an
 * optional bracketed prefix in front. Each level method goes through format, and the variants that
 * take a throwable then pass the exception to checkOutOfMemory. The logger and the thread-local
 * holder are transient and rebuilt lazily, so a deserialized instance can still log. A non-blank
 * per-thread prefix overrides the instance prefix.
 */
package com.quavenor.util.log

import com.quavenor.util.scala.memory.OutOfMemoryHandler
import java.util.IllegalFormatException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Generic logger framework.
 */
trait Logging {
  @transient
  private var _logger: Logger = null;

  /**
   * Named after the runtime class, and rebuilt when the transient field is null after
   * deserialization.
   */
  def logger: Logger = {
    if (_logger == null) {
      _logger = LoggerFactory.getLogger(this.getClass())
    }
    _logger
  }

  // instance fields
  private var _prefix: String = null;
  @transient private var _threadLocalPrefix = new ThreadLocal[String]();

  // declared as a def so that a null transient field (e.g. after deserialization) gets recreated
  private def tlp: ThreadLocal[String] =
    {
      if (_threadLocalPrefix == null) _threadLocalPrefix = new ThreadLocal[String]
      _threadLocalPrefix
    }

  // logging methods
  def debug(msg: String, params: Any*): Unit = if (logger.isDebugEnabled) logger.debug(format(msg, params: _*))
  def error(msg: String, params: Any*): Unit = if (logger.isErrorEnabled) logger.error(format(msg, params: _*))
  def info(msg: String, params: Any*): Unit = if (logger.isInfoEnabled) logger.info(format(msg, params: _*))
  def trace(msg: String, params: Any*): Unit = if (logger.isTraceEnabled) logger.trace(format(msg, params: _*))
  def warn(msg: String, params: Any*): Unit = if (logger.isWarnEnabled) logger.warn(format(msg, params: _*))
  def infoCriticalTelemetry(msg: String): Unit = info(msg)

  /**
   * The level guard skips formatting when the level is off, but the out-of-memory check runs
   * whatever the level.
   */
  def debug(ex: Throwable, msg: String, params: Any*): Unit = { if (logger.isDebugEnabled) logger.debug(format(msg, params: _*), ex); checkOutOfMemory(ex) }
  def error(ex: Throwable, msg: String, params: Any*): Unit = { if (logger.isErrorEnabled) logger.error(format(msg, params: _*), ex); checkOutOfMemory(ex) }
  def info(ex: Throwable, msg: String, params: Any*): Unit = { if (logger.isInfoEnabled) logger.info(format(msg, params: _*), ex); checkOutOfMemory(ex) }
  def trace(ex: Throwable, msg: String, params: Any*): Unit = { if (logger.isTraceEnabled) logger.trace(format(msg, params: _*), ex); checkOutOfMemory(ex) }
  def warn(ex: Throwable, msg: String, params: Any*): Unit = { if (logger.isWarnEnabled) logger.warn(format(msg, params: _*), ex); checkOutOfMemory(ex) }

  def debug(ex: Throwable) { logger.debug("", ex); checkOutOfMemory(ex) }
  def error(ex: Throwable) { logger.error("", ex); checkOutOfMemory(ex) }
  def info(ex: Throwable) { logger.info("", ex); checkOutOfMemory(ex) }
  def trace(ex: Throwable) { logger.trace("", ex); checkOutOfMemory(ex) }
  def warn(ex: Throwable) { logger.warn("", ex); checkOutOfMemory(ex) }

  // internal formatting
  def format(msg: String, params: Any*): String = {
    var res: String = null;
    // With no params the message is returned untouched, so a literal % in it is not parsed as a
    // format specifier.
    if (params == null || params.length < 1) res = msg;
    else
      // A mismatched pattern such as format("%d", "a") raises IllegalFormatException, and the
      // params are then appended to the raw message instead of failing the log call.
      try {
        // using the built-in formatting
        res = msg.format(params: _*)
      } catch {
        // if for some reason that fails, just append at the end
        case _: IllegalFormatException => res = msg + params.toString
      }

    var prefix = _prefix
    val tlPrefix = tlp.get
    // Example: with prefix("db") and threadLocalPrefix("req1"), format("n=%d", 3) gives "[req1]
    // n=3" on that thread and "[db] n=3" on other threads.
    if (tlPrefix != null && tlPrefix.trim.length > 0) prefix = tlPrefix

    if (prefix == null)
      res
    else
      prefix + " " + res
  }

  // prefix management
  def prefix(prefix: String) { this._prefix = formatPrefix(prefix) }
  def threadLocalPrefix(prefix: String) { this.tlp.set(formatPrefix(prefix)) }
  def clearThreadLocalPrefix() { this.tlp.remove() }
  def prefix: String = _prefix
  def threadLocalPrefix: String = tlp.get
  /**
   * Wraps the prefix in brackets unless it already has them: "db" becomes "[db]", and "[db]" stays
   * as it is.
   */
  private def formatPrefix(prefix: String): String = if (prefix.startsWith("[") && prefix.endsWith("]")) prefix else "[%s]".format(prefix)

  /**
   * Only an OutOfMemoryError sends a notification, to the handler instance of each of the two
   * OutOfMemoryHandler types; other throwables are ignored.
   */
  private def checkOutOfMemory(t: Throwable) {
    t match {
      case t: OutOfMemoryError =>
        com.quavenor.util.memory.OutOfMemoryHandler.instance.foreach(_.caughtOutOfMemory)
        OutOfMemoryHandler.instance.map(_.caughtOutOfMemory)
      case _ => /* ignore */
    }
  }
}

/**
 * Allows for static logging (LoggingHelper.warn ...)
 */
object LoggingHelper extends Logging
