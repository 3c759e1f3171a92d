package com.quavenor.util.scala.memory

/**
 * An OutOfMemoryHandler that terminates the JVM via sys.exit when an OutOfMemoryError is detected.
 *
 * @param exitCode the exit code to use for the JVM
 */
class SystemExitOutOfMemoryHandler(exitCode: Int) extends OutOfMemoryHandler {
  /**
   * The return type narrows Unit to Nothing because sys.exit never returns.
   */
  override def caughtOutOfMemory: Nothing = sys.exit(exitCode)
}
