/*
 * Holds a cancellation flag together with an atomically replaceable optional future, in one value.
 */
package com.quavenor.util.concurrent

import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

/**
 * Both fields are vars, so equality and hashing change if either is reassigned.
 */
case class VariableExecutorState(var cancelled: AtomicBoolean, var currentFuture: AtomicReference[Option[Future[_]]])
