/*
 * Checks that a ManuallyMovingTimeSource moves only when told to, that any TimeSource can be
 * redirected to it and derives every reading from it, and that real and offset clocks stay close
 * to the system clock.
 */
package com.quavenor.util.time

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TimeSourceTest {
  @Test def replaceableClocks(): Unit = {
    val manual = new ManuallyMovingTimeSource
    manual.setTime(1000)
    manual.advance(500)
    manual.advanceSeconds(2)
    manual.revert(100)
    manual.revertSeconds(1)
    // Traced from 1000: plus 500, plus 2000, minus 100, minus 1000, giving 2400 milliseconds.
    assertEquals(2400, manual.now())

    val clock = new TimeSource {}
    clock.overrideTimeSource(manual)
    assertEquals(2400, clock.now)
    // Nanoseconds are the same instant scaled by one million, so 2400 ms reads as 2400000000.
    assertEquals(2400000000L, clock.nowNanos)
    assertEquals(2400, clock.jodaNow.getMillis)
    assertEquals(2500, clock.fromNow(100))
    assertTrue(clock.nowIsLaterThan(2399))
    // The comparison is strict, so equal times are neither later nor earlier.
    assertFalse(clock.nowIsLaterThan(2400))
    assertTrue(clock.nowIsEarlierThan(2401))
    assertThrows(classOf[IllegalArgumentException], () => clock.overrideTimeSource(null))

    val offset = new OffsetTimeSource
    offset.offset = 60000
    // Real clocks still tick, so readings are compared within one second rather than exactly.
    assertTrue(math.abs(offset.now - RealTimeSource.now - 60000) < 1000)
    assertTrue(math.abs(new RealTimeSource().now() - System.currentTimeMillis) < 1000)
  }

  @Test def manualSleepWaitsUntilTimeIsMoved(): Unit = {
    val manual = new ManuallyMovingTimeSource
    manual.setTime(0)
    val sleeper = new Thread(new Runnable { def run(): Unit = manual.sleep(500) })
    sleeper.start()
    // The short join returns while the sleeper stays blocked, because manual time has not moved
    // yet.
    sleeper.join(100)
    assertTrue(sleeper.isAlive)
    manual.advance(500)
    sleeper.join(5000)
    assertFalse(sleeper.isAlive)
  }
}
