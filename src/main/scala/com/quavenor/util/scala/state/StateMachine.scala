/*
 * ScalaTransition adds closure-based transitions to MINA State objects, and StateMachine builds a
 * MINA proxy for an interface from those states. With sync set, the proxy's calls run one at a
 * time under a lock. When a component name is given, StateMachine also reports the current state's
 * name through a JMX MBean. Each apply replaces the context lookup, so the current state reflects
 * the machine built most recently.
 */
package com.quavenor.util.scala.state

import java.lang.reflect.Method
import org.apache.mina.statemachine.StateMachineProxyBuilder
import java.lang.reflect.InvocationHandler
import com.quavenor.util.management.ManagementUtil
import org.apache.mina.statemachine.State
import org.apache.mina.statemachine.transition.AbstractTransition
import org.apache.mina.statemachine.event.Event
import org.apache.mina.statemachine.context.SingletonStateContextLookup
import org.apache.mina.statemachine.context.DefaultStateContextFactory
import java.lang.reflect.Proxy

object ScalaTransition {

  /**
   * Register the transition, weight 100.
   */
  def noop(in: State, eventId: String, n: State = null) {
    // A null n makes the transition loop back to in, so the event is consumed without a state
    // change.
    val next = if (n != null) n else in
    transition(in, eventId, next) { event => }
  }

  /**
   * Register the transition, weight 100.
   */
  def transition(in: State, eventId: String, next: State)(f: Event  => Unit) {
    transition(Array(in), eventId, next)(f)
  }

  /**
   * Register the transition
   */
  def transition(in: Array[State], eventId: String, next: State, weight: Int = 100)(f: Event  => Unit) {
    // One transition object is shared by every state in the array, each at the same weight.
    val transition = new ScalaTransition(eventId, next, f)
    in.foreach {
      state =>
        state.addTransition(transition, weight)
    }
  }
}

class ScalaTransition(eventId: String, next: State, f: Event  => Unit) extends AbstractTransition(eventId, next) {
  def doExecute(event: Event): Boolean = {
    f(event)
    // Returning true reports that the transition handled the event.
    true
  }
}

trait StateMachineMBean {
  def getCurrentStateName: String
}

class StateMachine(component: String = null) extends StateMachineMBean {

  if (component != null) {
    // Registration happens only when a component name is given, which fills the component key of
    // the ObjectName.
    ManagementUtil.registerMBean(this, "com.quavenor:component=%s,type=StateMachine".format(component))
  }

  var contextLookup: SingletonStateContextLookup = new SingletonStateContextLookup()

  def getCurrentState: State = contextLookup.lookup(null).getCurrentState

  def getCurrentStateName: String = {
    val state = getCurrentState
    if (state == null) {
      "unknown state"
    } else {
      state.toString
    }
  }

  def apply[T](clazz: Class[T], states: Array[State], initialState: State): T = {
    apply(clazz, states, initialState, false)
  }

  def apply[T](clazz: Class[T], states: Array[State], initialState: State, sync: Boolean): T = {
    // Replaced on every call, so getCurrentState reads only the context of the latest proxy built
    // here.
    contextLookup = new SingletonStateContextLookup(new DefaultStateContextFactory())

    val nonsyncProxy: AnyRef = new StateMachineProxyBuilder()
      .setStateContextLookup(contextLookup)
      .create(clazz, new org.apache.mina.statemachine.StateMachine(states, initialState.getId())).asInstanceOf[AnyRef]

    val proxy: AnyRef = if (sync) {
      val nonsyncInvocationHandler = Proxy.getInvocationHandler(nonsyncProxy)
      Proxy.newProxyInstance(
        clazz.getClassLoader(),
        Array(clazz),
        new InvocationHandler() {
          def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
            // Unqualified synchronized locks the anonymous handler, one per proxy, so calls
            // through that proxy are serialized before reaching the MINA handler.
            return synchronized {
              nonsyncInvocationHandler.invoke(proxy, method, args)
            }
          }
        }).asInstanceOf[AnyRef]
    } else {
      nonsyncProxy
    }

    proxy.asInstanceOf[T]
  }

  /**
   * Walks up through getParent until desired or null, and a state counts as its own descendant:
   * with C under B under A, isDescendantOf(A, C) checks C, then B, then A, and returns true. A
   * null state gives false.
   */
  def isDescendantOf(desired: State, state: State): Boolean = {
    var checking: State = state
    var isAncestor: Boolean = false
    while (!isAncestor && checking != null) {
      if (desired.equals(checking)) {
        isAncestor = true
      }
      else {
        checking = checking.getParent
      }
    }
    return isAncestor
  }

  def isCurrentStateDescendantOf(desired: State): Boolean = {
    return isDescendantOf(desired, getCurrentState)
  }
}
