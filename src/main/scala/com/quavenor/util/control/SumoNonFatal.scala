package com.quavenor.util.control

import scala.util.control.NonFatal

object SumoNonFatal {

  def apply(t: Throwable): Boolean = {
    // Consider StackOverflowError to be non-fatal, even though it's a subclass of
    // VirtualMachineError, which NonFatal treats as fatal.
    if (t.isInstanceOf[StackOverflowError]) {
      true
    } else {
      NonFatal(t);
    }
  }

  /**
   * Lets `case SumoNonFatal(t)` catch StackOverflowError along with whatever NonFatal accepts.
   */
  def unapply(t: Throwable): Option[Throwable] = if (apply(t)) Some(t) else None

}
