package com.quavenor.util.scala

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import com.yammer.metrics._
import com.quavenor.util.log.Logging

/** Manages multiple [[com.quavenor.util.scala.Aggregator]]s and ensures that their combined size
  * does not exceed a specific value. The size of the [[com.quavenor.util.scala.Aggregator]] is
  * determined by the outSize function. */
class AggregatorManager[In, Out](
                                  maxSize: Long,
                                  val inSize: In => Long,
                                  val outSize: Out => Long) extends Logging with Instrumented {

  val watchedAggregators = scala.collection.mutable.ListBuffer[Aggregator[In, Out]]()
  var currentTotalSize = new AtomicLong(0)
  val forcedFlushMeter: Meter = metrics.meter("forced-flush-meter", "times", TimeUnit.SECONDS)

  /** Use this method to wrap Aggregator creation.
    * @return An Aggregator that is managed by this AggregatorManager.
    */
  def wrap(
            windowSizeMillis: Long,
            maxInCount: Int,
            inName: String,
            outName: String,
            addIn: (In, Out) => Int,
            createOut: () => Out,
            forwardOut: Out => Unit
            ): Aggregator[In, Out] = {

    val wrapped = new Aggregator[In, Out](windowSizeMillis, maxInCount, inName, outName,
      addIn, createOut, forwardOut) {
      override def in(in: In) {
        // Runs before this input is counted, to make room for it first.
        flushIfRequired(in)

        // The total only returns to zero if outSize of a batch equals the summed inSize of its
        // inputs.
        currentTotalSize.addAndGet(inSize(in))
        super.in(in)
      }

      // Runs under the aggregator's flushLock, so the size is subtracted exactly once per swapped
      // batch.
      override def swapOut: Out = {
        val oldOut = super.swapOut
        if (oldOut != null) {
          currentTotalSize.addAndGet(-outSize(oldOut))
        }
        oldOut
      }
    }

    watchedAggregators.append(wrapped)

    wrapped
  }

  def flushIfRequired(in: In) {
    if (checkSize(in)) {
      val requiredSize = inSize(in)
      error("Aggregator total size (%d) has been reached, flushing children until %d has been freed",
        maxSize, requiredSize)
      forcedFlushMeter.mark()

      // Flush them in descending order of size.
      val sorted = watchedAggregators.sortWith((a, b) => outSize(a.out) > outSize(b.out))

      // flush until we are sure that the incoming data has space
      for (a <- sorted if currentTotalSize.get() + requiredSize >= maxSize) {
        a.flush
      }
    }
  }

  def checkSize(in: In) = {
    // Reaching maxSize exactly also counts as full: with maxSize 100, total 90 and an input of 10,
    // a flush is forced.
    currentTotalSize.get() + inSize(in) >= maxSize
  }

  def flushAll = watchedAggregators.foreach(_.flush)
}
