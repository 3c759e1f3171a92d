/*
 * Makes audit-store calls conditional on a runtime flag through stackable traits. Each override
 * routes its call through choose, which reads enabled() per call: when off, the wrapped store is
 * never touched, writes do nothing, counts come back as None and searches as an empty iterator.
 * Being abstract overrides, these traits must be mixed in after a concrete store implementation.
 */
package com.quavenor.util.audit

/**
  * Allows the store be guarded by a runtime flag for enabling or disabling its functionality.
  */
trait GuardedAuditStore {
  /**
   * Checked afresh on each guarded call.
   */
  def enabled(): Boolean

  /**
   * By-name arguments mean only the chosen branch is evaluated, so a disabled store skips the
   * super call entirely.
   */
  protected def choose[A](on: => A, off: => A): A = if (enabled()) on else off
}

/**
  * Flag guarded IngestAuditStore.
  */
trait GuardedIngestAuditStore[ID, RECORD, CONSUMER] extends GuardedAuditStore with IngestAuditStore[ID, RECORD, CONSUMER] {
  abstract override def recordSent(id: ID, record: RECORD, consumers: Set[CONSUMER]): Unit = choose(super.recordSent(id, record, consumers), ())

  abstract override def recordProcessed(id: ID, consumer: CONSUMER): Unit = choose(super.recordProcessed(id, consumer), ())

  abstract override def recordRollback(id: ID, consumers: Set[CONSUMER]): Unit = choose(super.recordRollback(id, consumers), ())

  abstract override def findUnprocessedRecords(age: java.time.Duration): Iterator[IngestAuditStore.Entry[ID, RECORD, CONSUMER]] = choose(super.findUnprocessedRecords(age), Iterator.empty)
}

/**
  * Flag guarded MessageCountingAuditStore.
  */
trait GuardedMessageCountingAuditStore[ID, RECORD, CONSUMER] extends GuardedAuditStore with MessageCountingAuditStore[ID, RECORD, CONSUMER] {

  abstract override def getMessageCount(id: ID, consumer: CONSUMER): Option[Long] = choose(super.getMessageCount(id, consumer), None)

  abstract override def addAndGetMessageCount(id: ID, consumer: CONSUMER, delta: Long): Option[Long] = choose(super.addAndGetMessageCount(id, consumer, delta), None)

  abstract override def findUnprocessedCounters(age: java.time.Duration): Iterator[MessageCountingAuditStore.Entry[ID, RECORD, CONSUMER]] = choose(super.findUnprocessedCounters(age), Iterator.empty)
}
