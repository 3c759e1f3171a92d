/*
 * Checks that an OutOfMemoryError escaping a thread reaches the installed OutOfMemoryHandler once
 * through SumoUncaughtExceptionHandler. The handler goes into the shared instance before the
 * thread starts, and join makes the counter's final value visible.
 */
package com.quavenor.util

import com.quavenor.util.memory.OutOfMemoryHandler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SumoUncaughtExceptionHandlerTest {
  @Test def uncaughtExceptionsAreLoggedThroughLogging(): Unit = {
    var caught = 0
    OutOfMemoryHandler.instance = Some(new OutOfMemoryHandler {
      override def caughtOutOfMemory: Unit = caught += 1
    })
    val thread = new Thread(new Runnable {
      def run(): Unit = throw new OutOfMemoryError("test")
    })
    thread.setUncaughtExceptionHandler(new SumoUncaughtExceptionHandler)
    thread.start()
    thread.join()
    assertEquals(1, caught)
  }
}
