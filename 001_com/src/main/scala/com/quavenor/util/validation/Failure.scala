package com.quavenor.util.validation

/**
 * Carries the collected errors; the value type is Nothing because no result exists.
 */
final case class Failure[E](e: List[E]) extends ValidationNel[E, Nothing]
