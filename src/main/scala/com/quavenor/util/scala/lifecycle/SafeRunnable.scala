package com.quavenor.util.scala.lifecycle

import com.quavenor.util.log.Logging

/**
 * Runnable that catches all Throwables and retries until safeRun completes.
 */
trait SafeRunnable extends Runnable with Logging {

  def safeRun

  def run() {
    var keepTrying = true
    // There is no delay or limit, so a safeRun that always fails loops forever.
    while (keepTrying) try {
      safeRun
      keepTrying = false
    } catch {
      case e: Throwable => error(e, "Uncaught exception retrying operation")
    }
  }
}
