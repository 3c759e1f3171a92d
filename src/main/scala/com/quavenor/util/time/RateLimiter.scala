package com.quavenor.util.time

trait RateLimiter extends TimeSource {
  def ifAllowed(fn: Long => Unit)
}

/**
 * Runs fn, with the current time, at most once per frequency ms as measured by its own time source.
 */
class SimpleRateLimiter(frequency: Long) extends RateLimiter {
  private var lastRun: Option[Long] = None

  override def ifAllowed(fn: Long => Unit): Unit = {
    val time = now
    val allowed = synchronized {
      val due = lastRun.forall(time - _ >= frequency)
      if (due) lastRun = Some(time)
      due
    }
    if (allowed) fn(time)
  }
}
