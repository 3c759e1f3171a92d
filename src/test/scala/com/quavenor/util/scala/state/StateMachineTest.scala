/*
 * Tests StateMachine, a wrapper over Apache MINA's state machine. ScalaTransition registers
 * transitions with Scala handlers on MINA State objects. Calling the machine with an interface and
 * states gives back a proxy, and each method call on it becomes an event whose id is the method
 * name. The current state name can also be read through a management attribute.
 */
package com.quavenor.util.scala.state

import com.quavenor.util.management.ManagementUtil
import org.apache.mina.statemachine.State
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

trait Door {
  def open(): Unit
  def close(): Unit
}

class StateMachineTest {
  @Test def typedStateMachineOverMina(): Unit = {
    val root = new State("root")
    val closed = new State("closed", root)
    val opened = new State("opened", root)
    var events = List.empty[String]
    // The handler gets the event, whose id is the called method's name, so events records "open"
    // and "close".
    ScalaTransition.transition(closed, "open", opened) { event => events :+= event.getId.toString }
    ScalaTransition.transition(opened, "close", closed) { event => events :+= event.getId.toString }
    // With this no-op entry, a second open() while opened is accepted without changing state or
    // running the handler, so "open" is recorded only once.
    ScalaTransition.noop(opened, "open")

    val machine = new StateMachine("door")
    val door = machine(classOf[Door], Array(root, closed, opened), closed, true)
    // No event has been handled yet, so the name reads "unknown state" rather than the start
    // state's id.
    assertEquals("unknown state", machine.getCurrentStateName)
    door.open()
    door.open()
    assertEquals("opened", machine.getCurrentState.getId)
    // The machine named "door" is exposed as a management bean whose CurrentStateName attribute
    // matches getCurrentStateName.
    assertEquals(machine.getCurrentStateName, ManagementUtil.getAttributeValue("com.quavenor:component=door,type=StateMachine/CurrentStateName"))
    assertTrue(machine.isCurrentStateDescendantOf(root))
    // opened descends from root, but it is not a child of closed.
    assertFalse(machine.isCurrentStateDescendantOf(closed))
    door.close()
    assertEquals(List("open", "close"), events)
    assertEquals("closed", machine.getCurrentState.getId)
  }
}
