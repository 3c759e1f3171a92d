package com.quavenor.util.memory

import com.quavenor.util.log.Logging

/**
  * Exits the JVM in case of OutOfMemory condition.
  */
class SystemExitOutOfMemoryHandler(exitCode: Int) extends OutOfMemoryHandler with Logging {

  override def caughtOutOfMemory: Unit = {
    // Dump threads before sys.exit, which ends the JVM.
    super.caughtOutOfMemory

    error("OutOfMemory error encountered. JVM will exit.")
    sys.exit(exitCode)
  }
}
