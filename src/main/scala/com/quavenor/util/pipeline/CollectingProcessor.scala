package com.quavenor.util.pipeline

import java.util.concurrent.ConcurrentLinkedDeque

import scala.jdk.CollectionConverters._

/**
  * A processor that keeps references of all the messages it received. Messages are kept in the received order.
  *
  * @tparam T type of the messages this processor accepts
  */
class CollectingProcessor[T] extends Processor[T, T] {

  /**
   * A concurrent deque, so process and collected may run on different threads.
   */
  private val collectedQueue = new ConcurrentLinkedDeque[T]()

  override def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]): Unit = {
    collectedQueue.add(ref)
    send(ref)
  }

  /**
   * Returns a copy; messages added later don't change the returned list.
   */
  def collected: List[T] = collectedQueue.asScala.toList

  def clearCollected(): Unit = {
    collectedQueue.clear()
  }
}
