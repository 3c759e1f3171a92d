/*
 * Polls a condition every pollInterval until it holds or the timeout passes, reading time from a
 * TimeSource. The companion gives each poller its shared time source, which can be replaced.
 */
package com.quavenor.util.scala.poll

import com.quavenor.util.time.{TimeSource, TimeSourceInterface, RealTimeSource}

class Poller(pollInterval: Long, timeout: Long) extends TimeSource {

  def poll(toBeTrue: => Boolean): Boolean = {
    // A timeout of zero or less waits without limit.
    val timeoutTime = if (timeout > 0) {
      now + timeout
    } else {
      Long.MaxValue
    }

    while (now < timeoutTime) {
      val pollStartTime = now

      if (toBeTrue) {
        return true
      }

      // The check's own time counts toward the interval: an interval of 100 and a check taking 30
      // give a sleep of 70, capped by the time left.
      val timeToNextPoll = pollInterval - (now - pollStartTime)
      val timeLeftBeforeTimeout = timeoutTime - now

      val sleepTime = timeToNextPoll min timeLeftBeforeTimeout

      if (sleepTime > 0) {
        sleep(sleepTime)
      }
    }

    false
  }
}

object Poller {
  def apply(pollInterval: Long, timeout: Long) = {
    val poller = new Poller(pollInterval, timeout)
    poller.overrideTimeSource(_source)
    poller
  }

  def overrideTimeSource(source: TimeSourceInterface) {
    require(source != null, "Null time source is not valid.")
    _source = source
  }

  private var _source: TimeSourceInterface = new RealTimeSource
}
