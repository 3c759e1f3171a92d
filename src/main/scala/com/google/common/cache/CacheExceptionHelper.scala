/*
 * Runs a computation and, if it throws an Exception, rethrows it with ExecutionException and
 * UncheckedExecutionException wrappers peeled off.
 */
package com.google.common.cache

import java.util.concurrent.ExecutionException

import com.google.common.util.concurrent.UncheckedExecutionException

trait CacheExceptionHelper {

  def unwrapExceptions[T](f: => T): T = {
    try {
      f
    } catch {
      case ex: Exception => throw unwrapRecursive(ex)
    }
  }

  private def unwrapRecursive(throwable: Throwable): Throwable = throwable match {
    // Wrappers can nest, so each cause is unwrapped in turn until something other than a wrapper
    // remains.
    case _: ExecutionException | _: UncheckedExecutionException => unwrapRecursive(throwable.getCause)
    case ex: Exception => ex
  }
}
