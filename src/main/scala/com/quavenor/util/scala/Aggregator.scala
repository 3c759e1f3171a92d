/*
 * Batches incoming elements into one output value and passes each filled batch to forwardOut. A
 * batch is handed on when the counts returned by addIn reach maxInCount, or when a daemon timer
 * calls flush every windowSizeMillis. The methods in, flush and swapOut share out and
 * currentOutCount under flushLock, and a null batch means there is nothing to forward.
 */
package com.quavenor.util.scala

import java.util.concurrent.TimeUnit
import com.quavenor.util.log.Logging

class Aggregator[In, Out](val windowSizeMillis: Long,
                          val maxInCount: Int,
                          val inName: String,
                          val outName: String,
                          val addIn: (In, Out) => Int,
                          val createOut: () => Out,
                          val forwardOut: Out => Unit) extends Logging with Metrics {

  val timer = new java.util.Timer("Timer (%s - %s)" format (inName, outName), true)
  timer.schedule(new java.util.TimerTask() {
    def run() {
      flush
    }
  }, windowSizeMillis, windowSizeMillis)

  var out = createOut()
  var currentOutCount = 0

  val flushLock = new Object()

  /** Add an element for aggregation. */
  def in(in: In) {
    val oldOut: Out = flushLock.synchronized {
      val count = addIn(in, out)
      withOrganizationMeter(outName, inName, TimeUnit.SECONDS, count, false)
      currentOutCount += count

      // For example, with maxInCount 10, the running total goes 6 then 12, so the second call
      // swaps out the batch.
      if (currentOutCount >= maxInCount) {
        swapOut
      } else {
        null.asInstanceOf[Out]
      }
    }
    // Forwarding runs after the lock is released, so forwardOut does not hold up other callers of
    // in or flush.
    safeForward(oldOut)
  }

  /** Force flush this aggregator. Normally this happens automatically through the timer. */
  def flush {
    val oldOut = flushLock synchronized {
      swapOut
    }

    safeForward(oldOut)
  }

  def safeForward(oldOut: Out) {
    if (oldOut != null) {
      forwardOut(oldOut)
    }
  }

  def swapOut: Out = {
    // An empty batch is kept rather than replaced, so a flush with nothing added yields null and
    // forwards nothing.
    if (currentOutCount > 0) {
      val oldOut = out
      currentOutCount = 0
      out = createOut()
      oldOut
    } else {
      null.asInstanceOf[Out]
    }
  }

  def stop = timer.cancel()
}
