package com.quavenor.util.queue

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

class InMemoryLinkedBlockingQueue[T](maxCapacity: Int, retryOnFailure: Boolean = false) extends LooseBlockingDataQueue[T] {
  import scala.jdk.CollectionConverters._

  /**
   * A full queue makes offer return false and put block. A capacity of zero or less makes
   * LinkedBlockingQueue throw.
   */
  private val queue = new LinkedBlockingQueue[T](maxCapacity)

  def count() = queue.size()

  def drain() = {
    val drainedLocators = new java.util.ArrayList[T]()
    // drainTo removes exactly what it returns, so concurrent offers and polls lose or repeat nothing.
    queue.drainTo(drainedLocators)
    drainedLocators.asScala.toList
  }

  def offer(data: T) = queue.offer(data)

  def put(data: T) { queue.put(data) }

  def poll(): Option[DataQueueItem[T]] = {
    // An empty queue returns null, which becomes None.
    Option(queue.poll()).map(new InMemoryDataQueueItem(_))
  }

  def poll(timeout: Long): Option[DataQueueItem[T]] = {
    Option(queue.poll(timeout, TimeUnit.MILLISECONDS)).map(new InMemoryDataQueueItem(_))
  }

  def take(): DataQueueItem[T] = new InMemoryDataQueueItem(queue.take())

  private class InMemoryDataQueueItem(data: T) extends DataQueueItem[T](data) {
    def ack() {
      // No-op. Item is removed from queue when DataQueueItem is created.
    }

    def requeue() {
      // Without retryOnFailure the item is dropped. With it, put re-adds the item at the tail and
      // may block.
      if (retryOnFailure) { queue.put(data) }
    }
  }
}
