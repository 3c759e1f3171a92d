package com.quavenor.util.lifecycle

import com.quavenor.util.log.Logging

/**
 * A task that should keep trying forever to succeed.
 */
trait SafeRunnable extends Runnable with Logging {

  override def run() {
    var keepTrying = true
    // Every Throwable is caught, so attempts repeat with no pause until safeRun returns normally.
    while (keepTrying) {
      try {
        safeRun
        keepTrying = false
      } catch {
        case t: Throwable =>
          error(t, "Uncaught exception retrying operation")
      }
    }
  }

  def safeRun
}
