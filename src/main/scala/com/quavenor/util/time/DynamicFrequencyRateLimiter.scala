/*
 * Rate limits calls through a SimpleRateLimiter, which is rebuilt whenever the by-name frequency
 * evaluates to a new value.
 */
package com.quavenor.util.time

/**
  * SimpleRateLimiter variant that allows changing the target rate dynamically
  */
class DynamicFrequencyRateLimiter(frequency: => Long) extends RateLimiter {
  var currentFrequency = frequency
  var delegate         = new SimpleRateLimiter(currentFrequency)

  delegate.overrideTimeSource(this)

  override def ifAllowed(fn: Long => Unit): Unit = {
    // The frequency is evaluated on every call, and any new delegate gets the same time-source
    // override.
    if (currentFrequency != frequency) {
      currentFrequency = frequency
      delegate = new SimpleRateLimiter(currentFrequency)
      delegate.overrideTimeSource(this)
    }

    delegate.ifAllowed(fn)
  }
}
