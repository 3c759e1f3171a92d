/*
 * Batches incoming values through an Aggregator: process forwards each value to it, and it
 * receives createPile, addIn and send as callbacks for building piles and passing them on. flush
 * and stop delegate to it too.
 */
package com.quavenor.util.pipeline

import com.quavenor.util.{Aggregator, CountAndSize}

trait GenericPiler[A, B >: Null <: AnyRef] extends FlushableProcessor[A, B] {
  // aggregation definition
  def windowSizeMillis: Long
  def maxMessageCount: Int
  def maxMessagesSize: Long
  def flushOnOneThreadOnly: Boolean = false

  // name
  def inName: String
  def outName: String

  // aggregator definition
  def createPile(): B
  def addIn(incoming: A, pile: B): CountAndSize

  // actual aggregator
  protected val aggregator: Aggregator[A, B] =
    createAggregator


  /**
   * Runs once, during trait initialization, so the settings and callbacks it reads must be usable
   * then.
   */
  protected def createAggregator: Aggregator[A, B] = {
    new Aggregator[A, B](
      windowSizeMillis,
      maxMessageCount,
      inName,
      outName,
      (rawMessage, pile) => addIn(rawMessage, pile),
      createPile _,
      ref => send(ref),
      maxOutSize = maxMessagesSize,
      withMetrics = false,
      dedicatedFlushThread = flushOnOneThreadOnly
    )
  }

  override def process(in: Wire[A], incoming: A, outs: Seq[Wire[B]]): Unit = {
    aggregator.in(incoming)
  }

  override def stop: Unit = {
    aggregator.flushAndStop
  }

  override def flush(): Unit = {
    aggregator.flush
  }
}
