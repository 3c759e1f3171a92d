package com.quavenor.util.audit

import com.quavenor.util.audit.IngestAuditStore.Entry

import org.joda.time.DateTime

/**
 * Because this trait defines toString, the case objects below do not get the generated one that
 * prints their name, so SingleRecord and SingleConsumer both print as an empty string.
 */
sealed trait SingleVal {
  override def toString(): String = ""
}

case object SingleRecord extends SingleVal

case object SingleConsumer extends SingleVal

object IngestAuditStore {

  /**
   * produceTime uses Joda time, while findUnprocessedRecords takes its age as a java.time
   * Duration.
   */
  case class Entry[ID, RECORD, CONSUMER](id: ID, record: RECORD, consumer: CONSUMER, produceTime: DateTime)

}

trait IngestAuditStore[ID, RECORD, CONSUMER] {

  /**
    * Call when a record was sent to the consumers.
    *
    * @param id The ID of the record.
    * @param record The record.
    * @param consumers The set of consumers.
    */
  def recordSent(id: ID, record: RECORD, consumers: Set[CONSUMER]): Unit

  /**
    * Call when a record was processed.
    *
    * @param id The ID of the record.
    * @param consumer The consumer that processed the record.
    */
  def recordProcessed(id: ID, consumer: CONSUMER): Unit

  /**
    * Call when a record was rolled back.
    *
    * @param id The ID of the record.
    * @param consumers The set of consumers from which the record was rolled back.
    */
  def recordRollback(id: ID, consumers: Set[CONSUMER]): Unit

  /**
    * Returns an iterator over the audit entries that have been inserted earlier than
    * {@code age} ago and have not been processed.
    */
  def findUnprocessedRecords(age: java.time.Duration): Iterator[Entry[ID, RECORD, CONSUMER]]

  /**
    * Whether the positive count should be reported before the negative count.
    *
    * Default implementation of this method returns a hardcoded constant value.
    */
  def enableReportingPositiveCounterBeforeNegativeCounter(): Boolean = false
}
