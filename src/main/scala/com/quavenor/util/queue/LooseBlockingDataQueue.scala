package com.quavenor.util.queue

/**
 * Trait for a loosely typed blocking data queue. The main interface supports
 * the operations of offer(), poll() and take().
 *
 * Implementations are non-transactional. If you need to retrieve a data item from a queue and perform a
 * complex sequence of processing steps with this data item before committing, you first need to commit first,
 * and then perform the processing steps. Processing steps should be idempotent and/or have alternate means
 * of undoing processing (i.e. compensating transactions).
 *
 * @tparam T the type of data item managed by the queue
 */
trait LooseBlockingDataQueue[T] {
  /**
   * Puts an item onto the queue. Returns false if the item could not be added
   * since the queue reached maximum capacity, true if the item was successfully added.
   * @param data the data to put on the queue
   */
  def offer(data: T): Boolean

  /**
   * Puts an item onto the queue but does so asynchronously. Calling method will never
   * wait or be notified of the outcome.
   * @param data the data to put on the queue
   */
  def offerAsync(data: T): Unit = offer(data)

  /**
   * Puts an item onto the queue. In contrast to offer(), this method blocks if the
   * queue is at capacity until space becomes available.
   * @param data the item to put onto the queue
   */
  def put(data: T)

  /**
   * Retrieves an item from the queue or None. Returned data item needs to be acked.
   * @return None if there is currently no item on the queue
   */
  def poll(): Option[DataQueueItem[T]]

  /**
   * Retrieves an item from the queue or None if the timeout expires before an
   * item arrives on the queue.
   * The timeout guarantees that the call will return.
   * Returned data item needs to be acked.
   * @param timeout the maximum time to wait for an item to come onto the queue, in milliseconds
   * @return None if there is still no item on the queue after the timeout period expires
   */
  def poll(timeout: Long): Option[DataQueueItem[T]]

  /**
   * Retrieves an item from the queue or blocks the caller indefinitely if there is no item whatsoever on the queue.
   * Returned data item needs to be acked.
   *
   * @return the first item on the queue
   */
  def take(): DataQueueItem[T]

  /**
   * Pushes a list of items onto the queue one by one.
   * @param list the list of items to insert
   */
  def addAll(list: List[T]) {
    // Each put can block, so when the queue is full this waits part-way, with earlier items
    // already enqueued.
    list.foreach(put(_))
  }

  /**
   * Pushes a batch of items onto the queue one by one. (Same as addAll)
   */
  def putBatch(batch: Seq[T]) = { batch.foreach(put(_)) }
}

/**
 * Data item wrapper returned from the data queue.
 * The ack method must be called after data is grabbed from this item
 * and it has been processed.
 * @param data the actual data, provided by subclass implementation
 * @param metadata optional map of metadata to send with the component, will
 *                 be used for ack'ing it properly and for determining shard key
 */
abstract class DataQueueItem[T](val data: T, val metadata: Map[String, Any] = Map()) {

  /**
   * What acking does depends on the implementation. The in-memory queue treats it as a no-op
   * because polling already removed the item.
   */
  def ack()

  // Allows data items to be requeued if they could not be successfully processed.
  def requeue()
}

/**
 * Test double that only records which calls were made. Repeated calls leave the flags true and
 * have no other effect.
 */
class TestDataQueueItem[T](data: T, metadata: Map[String, Any] = Map()) extends DataQueueItem[T](data, metadata) {
  var acked = false
  var requeued = false

  override def ack() {
    acked = true
  }

  override def requeue() {
    requeued = true
  }
}

/**
 * Interface for dataqueues that can be started and stopped.
 */
trait ControllableDataQueue[T] {
  // Self-type: this trait can only be mixed into a LooseBlockingDataQueue.
  self: LooseBlockingDataQueue[T] =>

  def startQueue()

  def stopQueue()

  /**
   * Stops reads without side effects.
   */
  def stopReads()
}
