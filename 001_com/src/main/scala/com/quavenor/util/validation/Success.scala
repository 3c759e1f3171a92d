package com.quavenor.util.validation

/**
 * Holds the valid value; the error type is Nothing because a success carries no errors.
 */
final case class Success[A](a: A) extends ValidationNel[Nothing, A]
