/*
 * Tests the Lifecycle trait, whose state only moves forward from initial to started to stopped,
 * calling the started and stopped hooks on the way. It also tests SafeRunnable, which calls
 * safeRun again after each throw until a call returns, and RandomPortGenerator.findFreePort.
 */
package com.quavenor.util.scala

import java.net.ServerSocket

import com.quavenor.util.scala.lifecycle._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class LifecycleTest {
  @Test def statesMoveForwardOnly(): Unit = {
    var events = List.empty[String]
    val component = new Lifecycle {
      override protected def started: Unit = events :+= "started"
      override protected def stopped: Unit = throw new RuntimeException("stop failed")
    }
    assertTrue(component.initial_?())
    // Stopping a component that was never started is rejected.
    assertThrows(classOf[LifecycleException], () => component.stop())
    component.start()
    assertTrue(component.started_?())
    component.requireState(Started)
    assertThrows(classOf[LifecycleException], () => component.start())
    // The exception from the stopped hook reaches the caller, yet the state has already become
    // Stopped.
    assertThrows(classOf[RuntimeException], () => component.stop())
    assertTrue(component.stopped_?(), "a failing stop still ends stopped")
    val wrong = assertThrows(classOf[LifecycleException], () => component.requireState(Started))
    assertEquals("Required 'Started' but is 'Stopped'", wrong.getMessage)
    assertEquals(List("started"), events)
  }

  @Test def safeRunnableRetriesUntilItCompletes(): Unit = {
    var attempts = 0
    new SafeRunnable {
      // The first two calls throw an Error, not just an Exception, and run still retries, so
      // attempts ends at 3.
      def safeRun: Unit = { attempts += 1; if (attempts < 3) throw new Error("again") }
    }.run()
    assertEquals(3, attempts)
  }

  @Test def findsAFreePort(): Unit = {
    val port = new RandomPortGenerator().findFreePort
    // Binding a ServerSocket confirms that the port was free at that moment.
    assertTrue(port >= 1024 && port < 65535)
    new ServerSocket(port).close()
  }
}
