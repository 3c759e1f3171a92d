package com.quavenor.util.queue

import com.quavenor.util.log.Logging

case class TransformedData[S](data: S, extraMetadata: Map[String, Any] = Map.empty)

trait Transformer[T, S] {
  def out(item: DataQueueItem[T]): TransformedData[S] // this is not the same as item.data cause we may want to create some metadata

  /**
    * @param s: Data to insert into the DataQueue
    * This is the type that will actually be inserted into the queue. Usually s and T should match, cause otherwise,
    * the Transformer is of not much use as extra code has to be always written at the call site for inserting data into
    * the queue.
    *
    * But the option is left open here to insert a data type that is different from T. Internally, the Transformer
    * should handle this type and return a T.
    */
  def in(s: S): T
}

/** LooseBlockingDataQueue which delegates requests to an underlying (mandatory) LooseBlockingDataQueue
  *
  * If transforming a polled or taken item fails, the original item is requeued and the error rethrown.
  * */
class TransformingDataQueue[T, S](delegate: LooseBlockingDataQueue[T], transformer: Transformer[T, S])
  extends LooseBlockingDataQueue[S] with Logging {

  /** non-blocking */
  override def offer(data: S): Boolean = {
    // in runs first, so if it throws, nothing reaches the delegate.
    delegate.offer(transformer.in(data))
  }

  /** blocking */
  override def put(data: S): Unit = {
    delegate.put(transformer.in(data))
  }

  /** non-blocking */
  override def poll(): Option[DataQueueItem[S]] = {
    delegate.poll().map { safeOut }
  }

  /** blocking */
  override def poll(timeout: Long): Option[DataQueueItem[S]] = {
    delegate.poll(timeout).map { safeOut }
  }

  /** blocking */
  override def take(): DataQueueItem[S] = {
    safeOut(delegate.take())
  }

  /**
   * If out throws, the original item is requeued before rethrowing, so it returns to the delegate
   * rather than being dropped. Only Exception is caught, so other Throwables skip the requeue.
   */
  private def safeOut(item: DataQueueItem[T]): TransformedDataQueueItem[T, S] = {
    try {
      val TransformedData(data, extraMetadata) = transformer.out(item)
      // ++ lets extraMetadata win on key clashes: item metadata Map("k" -> 1) plus extra Map("k"
      // -> 2) gives "k" -> 2.
      new TransformedDataQueueItem(item, data, item.metadata ++ extraMetadata)
    } catch {
      case e: Exception => {
        error(e, s"Error while transforming $item for consumption; requeueing original item.")
        item.requeue()
        throw e;
      }
    }
  }
}

class TransformedDataQueueItem[T, S](val originalItem: DataQueueItem[T], data: S, metadata: Map[String, Any])
  extends DataQueueItem[S](data, metadata) {

  /**
   * Acks and requeues go to the wrapped item, the one the delegate handed out.
   */
  override def ack() {
    originalItem.ack()
  }

  override def requeue() {
    originalItem.requeue()
  }

  override def toString() = {
    originalItem.toString
  }
}
