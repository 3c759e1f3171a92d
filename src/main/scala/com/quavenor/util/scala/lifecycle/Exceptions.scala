/*
 * Thrown by Lifecycle when start, stop or requireState finds the wrong state.
 */
package com.quavenor.util.scala.lifecycle

class LifecycleException(message: String) extends Exception(message)
