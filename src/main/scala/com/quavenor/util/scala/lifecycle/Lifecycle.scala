/*
 * Tracks a one-way state machine that runs Initial, Starting, Started, Stopping, Stopped, in that
 * order, and can't be restarted; classes that mix it in override the started and stopped hooks.
 */
package com.quavenor.util.scala.lifecycle

sealed trait State

case object Initial extends State

case object Starting extends State

case object Started extends State

case object Stopping extends State

case object Stopped extends State

trait Lifecycle {
  var lifecycle: State = Initial

  def start() {
    lifecycle match {
      case Initial =>
        lifecycle = Starting
        // If started throws, the state stays Starting, so neither start nor stop can run again.
        started
        lifecycle = Started

      case _ => throw new LifecycleException("Already started")
    }
  }

  def stop() {
    lifecycle match {
      case Started =>
        lifecycle = Stopping
        try {
          stopped
        } finally {
          lifecycle = Stopped
        }

      case _ => throw new LifecycleException("Not started")
    }
  }

  def initial_?() = (lifecycle == Initial)

  def started_?() = (lifecycle == Started)

  def stopped_?() = (lifecycle == Stopped)

  def requireState(state: State) {
    if (lifecycle != state) {
      throw new LifecycleException("Required '%s' but is '%s'".format(state, lifecycle))
    }
  }

  protected def started {}

  protected def stopped {}
}
