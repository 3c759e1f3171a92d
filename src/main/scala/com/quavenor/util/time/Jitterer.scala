package com.quavenor.util.time

import scala.util.Random

object Jitterer {
  /**
   * The interval is evaluated once, so both branches use the same value. E.g. 10% of 1000 gives
   * jitter 0 to 99, so the result is 901 to 1099.
   */
  def addJitter(percent: Int)(interval: => Long): Long = {
    require(percent > 0 && percent <= 100, "Please provide a valid percentage!")
    val random = new Random
    val currentInterval = interval
    val maxJitter = percent * currentInterval / 100
    // Random.nextInt rejects a non-positive bound, so small intervals get no jitter
    val jitter = if (maxJitter > 0) random.nextInt(maxJitter.toInt) else 0

    if (random.nextBoolean()) currentInterval - jitter
    else currentInterval + jitter
  }
}
