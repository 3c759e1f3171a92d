package com.quavenor.util.scala.memory

/**
 * Defines a way to recover from an OutOfMemoryError.
 */
trait OutOfMemoryHandler {
  def caughtOutOfMemory: Unit
}

/**
 * This is a shared mutable slot. No handler exists until something assigns instance, so readers
 * must handle None.
 */
object OutOfMemoryHandler {
  /** Use an empty option by default. */
  var instance: Option[OutOfMemoryHandler] = None
}
