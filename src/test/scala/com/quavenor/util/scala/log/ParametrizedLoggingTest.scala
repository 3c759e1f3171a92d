/*
 * Checks that log dispatches on the level number: Warn goes to warn with the message formatted
 * from its parameters, DoNotLog drops the message, and an unknown level such as 7 throws
 * IllegalArgumentException, with or without a throwable.
 */
package com.quavenor.util.scala.log

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParametrizedLoggingTest {
  @Test def parametrizedLoggingDispatchesOnTheLevel(): Unit = {
    val log = new ParametrizedLogging {
      var got = List.empty[String]
      // Captures what warn receives, already passed through format, so the test can compare the
      // final text.
      override def warn(msg: String, params: Any*): Unit = got :+= format(msg, params: _*)
    }
    log.log(log.Warn, "level %d", 2)
    log.log(log.DoNotLog, "dropped")
    assertEquals(List("level 2"), log.got)
    assertThrows(classOf[IllegalArgumentException], () => log.log(7, "bad"))
    assertThrows(classOf[IllegalArgumentException], () => log.log(7, new RuntimeException, "bad"))
  }
}
