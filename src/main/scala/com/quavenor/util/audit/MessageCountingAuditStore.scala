/*
 * Declares a store of per-ID, per-consumer message counters that move by signed deltas, and can
 * list entries older than a given age together with their counter and processed flag.
 */
package com.quavenor.util.audit

import com.quavenor.util.audit.MessageCountingAuditStore.Entry
import org.joda.time.DateTime

/**
  * This interface provides counter-based API, which takes 'delta' value as parameter.
  */
trait MessageCountingAuditStore[ID, RECORD, CONSUMER] {

  def setLastModifiedTimestampToNow(id: ID, consumer: CONSUMER): Unit

  def getMessageCount(id: ID, consumer: CONSUMER): Option[Long]

  def addAndGetMessageCount(id: ID, consumer: CONSUMER, delta: Long): Option[Long]

  /**
   * Negates delta and delegates to addAndGetMessageCount, so removing 3 adds -3, and implementers
   * get removal without writing it.
   */
  def removeAndGetMessageCount(id: ID, consumer: CONSUMER, delta: Long): Option[Long] = {
    addAndGetMessageCount(id, consumer, (-1) * delta)
  }

  def findUnprocessedCounters(age: java.time.Duration): Iterator[Entry[ID, RECORD, CONSUMER]]

}

object MessageCountingAuditStore {

  case class Entry[ID, RECORD, CONSUMER](id: ID, record: RECORD, consumer: CONSUMER, counter: Long, produceTime: DateTime, isProcessed: Boolean)

}
