/*
 * Checks the Logging trait's message formatting with thread-local and instance prefixes, the
 * delivery of OutOfMemoryError to handlers in two global slots, and an exit handler that ends a
 * separate JVM. The handler slots are shared Option fields, so the cases assign them and clear
 * them.
 */
package com.quavenor.util.log

import com.quavenor.util.ChildJvm
import com.quavenor.util.scala.memory.{SystemExitOutOfMemoryHandler, OutOfMemoryHandler => OldSlot}
import com.quavenor.util.memory.{OutOfMemoryHandler => NewSlot}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LoggingTest {
  /**
   * Records each formatted info message in memory instead of writing it out.
   */
  class Recorder extends Logging {
    var lines = List.empty[String]
    override def info(msg: String, params: Any*): Unit = lines :+= format(msg, params: _*)
  }

  @Test def formatsWithParamsAndPrefixes(): Unit = {
    val log = new Recorder
    // With no parameters the lone % is left as it is.
    assertEquals("100% done", log.format("100% done"))
    assertEquals("3 of 4", log.format("%d of %s", 3, "4"))
    // A pattern that does not match its parameters does not throw; the output still starts with
    // the raw pattern.
    assertTrue(log.format("%d", "x").startsWith("%d"), "a bad pattern appends the params instead of throwing")
    log.prefix("job1")
    assertEquals("[job1]", log.prefix)
    assertEquals("[job1] started", log.format("started"))
    // While set, the thread-local prefix replaces the instance prefix, and clearing it brings
    // "[job1]" back.
    log.threadLocalPrefix("[thread]")
    assertEquals("[thread] started", log.format("started"))
    log.clearThreadLocalPrefix()
    assertEquals("[job1] started", log.format("started"))
    // infoCriticalTelemetry goes through info and carries the instance prefix.
    log.infoCriticalTelemetry("telemetry")
    assertEquals(List("[job1] telemetry"), log.lines)
    LoggingHelper.warn("static %s", "logging")
  }

  @Test def outOfMemoryReachesAHandlerInEitherSlot(): Unit = {
    var calls = List.empty[String]
    OldSlot.instance = Some(new OldSlot { def caughtOutOfMemory: Unit = calls :+= "old" })
    NewSlot.instance = Some(new NewSlot { override def caughtOutOfMemory: Unit = calls :+= "new" })
    val log = new Recorder
    // The OutOfMemoryError reaches both slots even though it is logged at debug level.
    log.debug(new OutOfMemoryError("debug is off"), "out of memory")
    assertEquals(Set("old", "new"), calls.toSet)
    log.error(new RuntimeException("other"))
    // An ordinary exception calls no handler, so the count stays at two.
    assertEquals(2, calls.size)
    OldSlot.instance = None
    log.warn(new OutOfMemoryError)
    assertEquals(List("new"), calls.drop(2))
  }

  @Test def systemExitHandlerEndsTheJvm(): Unit = {
    // ChildJvm runs ExitOnOutOfMemory in its own JVM; exit code 3 is the code given to
    // SystemExitOutOfMemoryHandler.
    assertEquals(3, ChildJvm.run(ExitOnOutOfMemory))
  }
}

object ExitOnOutOfMemory {
  def main(args: Array[String]): Unit = {
    OldSlot.instance = Some(new SystemExitOutOfMemoryHandler(3))
    LoggingHelper.error(new OutOfMemoryError("child"), "out of memory")
  }
}
