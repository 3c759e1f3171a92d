package com.quavenor.util

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

import com.quavenor.util.time.{RealTimeSource, TimeSourceInterface}

/**
  * A helper to throttle blocks of code on a per-key basis. See com.quavenor.util.Throttler for
  * more details.
  */
class KeyedThrottler[T](quietPeriod: Duration, timeSource: TimeSourceInterface = RealTimeSource) {
  private val throttlers = new ConcurrentHashMap[T, Throttler]()

  def throttle(key: T, f: => Unit): Unit = {
    // putIfAbsent keeps one Throttler per key if callers race; a new key runs f on its first call.
    if (!throttlers.containsKey(key)) {
      throttlers.putIfAbsent(key, new Throttler(quietPeriod, timeSource))
    }

    throttlers.get(key).throttle {
      f
    }
  }
}

/**
  * A helper to sample blocks of code on a per-key basis. See com.quavenor.util.SamplingThrottler for
  * more details.
  */
class KeyedSamplingThrottler[T](sampleOneOutOfEvery: T => Int) {
  private val throttlers = new ConcurrentHashMap[T, SamplingThrottler]()

  def throttle(key: T, f: => Unit): Unit = {
    if (!throttlers.containsKey(key)) {
      // The by-name argument defers sampleOneOutOfEvery(key), so it is re-evaluated on every
      // throttle call.
      throttlers.putIfAbsent(key, new SamplingThrottler(sampleOneOutOfEvery(key)))
    }

    throttlers.get(key).throttle {
      f
    }
  }
}
