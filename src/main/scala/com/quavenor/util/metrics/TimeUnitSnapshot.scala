/*
 * Wraps a Codahale snapshot, treats its values as nanoseconds, and rescales each statistic into a
 * target time unit by multiplying by one fixed factor. Size and dump pass straight through, so
 * dumped values stay unscaled. The companion builds the millisecond form.
 */
package com.quavenor.util.metrics

import java.io.OutputStream
import java.util.concurrent.TimeUnit

import com.codahale.metrics.Snapshot

class TimeUnitSnapshot(toUnit: TimeUnit, delegate: Snapshot) extends Snapshot {
  /**
   * For milliseconds, toNanos(1) is 1,000,000, so the factor is 0.000001 and 2,500,000 ns reads as
   * 2.5 ms.
   */
  private[metrics] val factor: Double = 1.0 / toUnit.toNanos(1)

  override def getValue(quantile: Double): Double = apply(delegate.getValue(quantile))

  override def getStdDev(): Double = apply(delegate.getStdDev)

  override def dump(stream: OutputStream): Unit = delegate.dump(stream)

  override def getMin(): Long = apply(delegate.getMin)

  override def size(): Int = delegate.size

  override def getMean(): Double = apply(delegate.getMean)

  override def getValues(): scala.Array[Long] = delegate.getValues.map(apply(_))

  override def getMax(): Long = apply(delegate.getMax)

  override def getMedian(): Double = apply(delegate.getMedian)

  override def get75thPercentile(): Double = apply(delegate.get75thPercentile())

  override def get95thPercentile(): Double = apply(delegate.get95thPercentile())

  override def get98thPercentile(): Double = apply(delegate.get98thPercentile())

  override def get99thPercentile(): Double = apply(delegate.get99thPercentile())

  override def get999thPercentile(): Double = apply(delegate.get999thPercentile())

  /**
   * Truncates toward zero: with the millisecond factor, 999,999 ns becomes 0.
   */
  private[metrics] def apply(value: Long): Long = (value * factor).toLong

  private[metrics] def apply(value: Double): Double = value * factor
}

object TimeUnitSnapshot {
  def toMillisSnapshot(snapshot: Snapshot): TimeUnitSnapshot = {
    new TimeUnitSnapshot(TimeUnit.MILLISECONDS, snapshot)
  }
}
