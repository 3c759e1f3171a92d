/*
 * Logs any exception that escapes a thread as an error, with the thread's name and id.
 */
package com.quavenor.util

import com.quavenor.util.log.Logging

class SumoUncaughtExceptionHandler extends Thread.UncaughtExceptionHandler with Logging {

  override def uncaughtException(thread: Thread, throwable: Throwable): Unit = {
    error(throwable, s"Uncaught exception on thread ${thread.getName} with id ${thread.getId}")
  }
}
