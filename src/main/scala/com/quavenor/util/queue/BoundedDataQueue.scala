package com.quavenor.util.queue

import scala.collection.mutable

/**
 * In-memory FIFO queue bounded by the summed size (in bytes) of its items, where
 * InMemoryLinkedBlockingQueue is bounded by their count. offer returns false when an item does not
 * fit; put waits for room.
 */
class BoundedDataQueue[T <: HasSize](val maxSize: Int) extends LooseBlockingDataQueue[T] {
  private val queue = mutable.Queue[T]()
  private var currentSize = 0L

  def size: Long = synchronized(currentSize)

  def count: Int = synchronized(queue.size)

  def drain(): Seq[T] = synchronized {
    val drained = queue.dequeueAll(_ => true)
    currentSize = 0
    notifyAll()
    drained
  }

  def offer(data: T): Boolean = synchronized {
    val fits = currentSize + data.size <= maxSize
    if (fits) {
      queue.enqueue(data)
      currentSize += data.size
      notifyAll()
    }
    fits
  }

  def put(data: T): Unit = synchronized {
    while (!offer(data)) wait()
  }

  def poll(): Option[DataQueueItem[T]] = synchronized {
    if (queue.isEmpty) None
    else {
      val data = queue.dequeue()
      currentSize -= data.size
      notifyAll()
      Some(new BoundedDataQueueItem(data))
    }
  }

  def poll(timeout: Long): Option[DataQueueItem[T]] = synchronized {
    val deadline = System.currentTimeMillis + timeout
    while (queue.isEmpty && System.currentTimeMillis < deadline) wait(math.max(1, deadline - System.currentTimeMillis))
    poll()
  }

  def take(): DataQueueItem[T] = synchronized {
    while (queue.isEmpty) wait()
    poll().get
  }

  private class BoundedDataQueueItem(data: T) extends DataQueueItem[T](data) {
    def ack() {
      // No-op. Item is removed from queue when DataQueueItem is created.
    }

    def requeue() {
      put(data)
    }
  }
}
