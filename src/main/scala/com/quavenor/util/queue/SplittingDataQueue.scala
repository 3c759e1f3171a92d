package com.quavenor.util.queue

/*
 * Inserts into underlying queue after passing item through a splitter.
 *
 * IMPORTANT NOTE: Does not support take/poll.  Consumer should consume directly from underlying queue.
 *
 * If splitting for multiple types of element (e.g. messages and metrics), use a different queue for each type with
 * appropriate splitter for each type.
 */
trait SplittingDataQueue[T] extends LooseBlockingDataQueue[T] {
  protected val splitter: Splitter[T]

  /**
   * forall stops at the first piece the underlying queue rejects. Pieces offered before it stay
   * queued, and later ones are never offered.
   */
  abstract override def offer(data: T): Boolean = splitter.split(data) forall super.offer

  abstract override def put(data: T) {
    splitter.split(data) foreach super.put
  }
}

trait Splitter[T] {
  def split(data: T): Seq[T]
}

class NoopSplitter[T] extends Splitter[T] {
  override def split(data: T): Seq[T] = Seq(data)
}
