package com.quavenor.util.time

import com.quavenor.util.Util

trait TimeSource extends TimeSourceInterface {

  /**
   * Wall-clock time until overridden.
   */
  private var _source: TimeSourceInterface = new RealTimeSource

  def overrideTimeSource(source: TimeSourceInterface) {
    require(source != null, "Null time source is not valid.")
    _source = source
  }

  def now() = _source.now

  def sleep(millis: Long) {
    _source.sleep(millis)
  }
}

class RealTimeSource extends TimeSourceInterface {
  def now = System.currentTimeMillis

  def sleep(millis: Long) {
    Util.sleep(millis)
  }
}

/**
 * The default clock of the newer time helpers: its sleep throws InterruptedException, so an
 * interrupted caller can stop.
 */
object RealTimeSource extends RealTimeSource {
  override def sleep(millis: Long) {
    Thread.sleep(millis)
  }
}

class OffsetTimeSource extends RealTimeSource {
  var offset: Long = 0

  override def now = super.now + offset

  override def sleep(millis: Long) {
    // Polling every 3 ms means a change to offset during the wait lengthens or shortens it.
    val sleepUntil = now + millis
    while (now < sleepUntil) {
      Util.sleep(3)
    }
  }
}

/**
 * A time source that moves forward when you tell it to.
 */
class ManuallyMovingTimeSource extends TimeSourceInterface {

  /**
   * Starts at construction-time wall clock; afterwards only the setters move it.
   */
  @volatile private var _now = System.currentTimeMillis

  def setTime(newTime: Long) {
    _now = newTime
  }

  def advance(by: Long) {
    _now += by
  }

  def advanceSeconds(by: Int) {
    // Multiplying by 1000L widens to Long first, so large second counts do not overflow Int.
    _now += by * 1000L
  }
  
  def revert(by: Long) {
    _now -= by
  }

  def revertSeconds(by: Int) {
    _now -= by * 1000L
  }

  def now = _now

  /**
   * Sleep doesn't so much make the current thread sleep when using this time
   * source as much as it waits for someone to advance() the time appropriately
   * in a different thread.
   */
  def sleep(millis: Long) {
    // Returns only after another thread moves time to at least this target, e.g. at 1000,
    // sleep(500) waits for 1500.
    val sleepUntil = _now + millis
    while (now < sleepUntil) {
      Util.sleep(3)
    }
    // now >= sleepUntil
  }
}

trait TimeSourceInterface {
  def now(): Long
  def sleep(millis: Long)

  def nowNanos: Long = now * 1000000L
  def jodaNow: org.joda.time.DateTime = new org.joda.time.DateTime(now)
  def nowIsLaterThan(otherTime: Long) = now > otherTime
  def nowIsEarlierThan(otherTime: Long) = now < otherTime
  def fromNow(millis: Long) = now + millis
}
