/*
 * Adapts TimeSource to a Guava Ticker, which reads nanoseconds, by multiplying now by one million.
 */
package com.quavenor.util.time

import com.google.common.base.Ticker

class TimeSourceTicker extends Ticker with TimeSource {
  override def read(): Long = {
    now * 1000000l
  }
}
