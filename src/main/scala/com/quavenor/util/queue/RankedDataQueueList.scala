package com.quavenor.util.queue

import java.util.concurrent.locks.ReentrantLock

import com.quavenor.util.log.Logging

/**
 * Ranked queue, where data is offered to the first queue that accepts it, and read from the first queue that has data.
 */
class RankedDataQueueList[T <: HasSize](queues: List[LooseBlockingDataQueue[T]]) extends LooseBlockingDataQueue[T] with Logging {
  private val lock = new ReentrantLock()
  private val canProduce = lock.newCondition()
  private val canConsume = lock.newCondition()

  info("initializing RankedDataQueueList with queues: " + queues)

  override def offer(data: T): Boolean = {
    lock.lock()
    try {
      if (queues.exists(_.offer(data))) {
        canConsume.signal()
        true
      } else {
        false
      }
    } finally {
      lock.unlock()
    }
  }

  override def put(data: T): Unit = {
    lock.lock()
    try {
      // Calling offer re-enters the held reentrant lock; await releases it until an ack frees
      // space.
      while (!offer(data)) {
        canProduce.await()
      }
    } finally {
      lock.unlock()
    }
  }

  override def poll(): Option[DataQueueItem[T]] = {
    // The view is lazy, so a queue is polled only if every earlier one returned nothing; a strict
    // flatMap would remove items from all queues and drop the rest.
    queues.view.flatMap(_.poll()).headOption.map(item => new RankedDataQueueListItem(item))
  }

  override def poll(timeout: Long): Option[DataQueueItem[T]] = {
    // the timeout is split evenly across the queues
    queues.view.flatMap(_.poll(timeout / queues.size)).headOption.map(item => new RankedDataQueueListItem(item))
  }

  override def take(): DataQueueItem[T] = {
    lock.lock()
    try {
      var item = poll()
      while (item.isEmpty) {
        canConsume.await()
        item = poll()
      }
      item.get
    } finally {
      lock.unlock()
    }
  }

  class RankedDataQueueListItem(item: DataQueueItem[T]) extends DataQueueItem[T](item.data) {
    override def ack() {
      lock.lock()
      try {
        item.ack()
        // Every waiting producer is woken, since freed space may suit any of them.
        canProduce.signalAll()
      } finally {
        lock.unlock()
      }
    }

    override def requeue() {
      item.requeue()
      // The item is available again, so a consumer waiting in take is woken.
      lock.lock()
      try {
        canConsume.signal()
      } finally {
        lock.unlock()
      }
    }
  }
}
