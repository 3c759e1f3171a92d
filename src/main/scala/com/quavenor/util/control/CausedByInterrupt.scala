package com.quavenor.util.control

import com.google.common.base.Throwables

/**
  * Tests whether the throwable was caused internally by an InterruptedException.
  */
object CausedByInterrupt {

  def apply(t: Throwable): Boolean = {
    // Only the innermost cause is checked, so an interrupt in the middle of the chain does not
    // count.
    Throwables.getRootCause(t) match {
      case ie: InterruptedException => true
      case _ => false
    }
  }

  def unapply(t: Throwable): Option[Throwable] = Some(t).filter(apply)

}
