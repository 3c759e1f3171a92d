package com.quavenor.util.audit

import com.quavenor.util.log.Logging

/**
  * Provides basic functionality for logging calls to an audit store.
  */
trait AuditStoreLoggingImpl[ID, RECORD, CONSUMER] extends AuditStoreLogging[ID, RECORD, CONSUMER] with Logging {
  self: IngestAuditStoreHelper[ID, RECORD, CONSUMER] =>

  /**
   * The message is by-name, so it is built only when a record exists and logging is enabled for
   * it.
   */
  protected def logIfLoggingEnabled(id: ID, consumer: CONSUMER)(loggingString: => String): Unit = {
    // No record for this id and consumer means nothing is logged.
    getRecord(id, consumer) foreach { record =>
      if (isLoggingEnabled(record)) {
        info(s"$loggingString: id=$id record=$record consumers=$consumer")
      }
    }
  }
}

/**
  * Logs all calls to IngestAuditStore that mutate state.
  */
trait IngestAuditStoreLogging[ID, RECORD, CONSUMER] extends AuditStoreLoggingImpl[ID, RECORD, CONSUMER] with IngestAuditStore[ID, RECORD, CONSUMER] with Logging {
  self: IngestAuditStoreHelper[ID, RECORD, CONSUMER] =>

  /**
   * The store is updated first, so the logged record shows the state after the change. If the
   * update throws, nothing is logged.
   */
  abstract override def recordSent(id: ID, record: RECORD, consumers: Set[CONSUMER]): Unit = {
    super.recordSent(id, record, consumers)
    // One lookup and one log line per consumer. An empty set logs nothing.
    consumers.foreach { consumer =>
      logIfLoggingEnabled(id, consumer) {
        "AuditStoreLogging recordSent"
      }
    }
  }

  abstract override def recordProcessed(id: ID, consumer: CONSUMER): Unit = {
    super.recordProcessed(id, consumer)
    logIfLoggingEnabled(id, consumer) {
      "AuditStoreLogging recordProcessed"
    }
  }

  abstract override def recordRollback(id: ID, consumers: Set[CONSUMER]): Unit = {
    // Logged before the store drops the records, since the lookup needs them.
    consumers.foreach { consumer =>
      logIfLoggingEnabled(id, consumer) {
        "AuditStoreLogging recordRollback"
      }
    }
    super.recordRollback(id, consumers)
  }
}

/**
  * Log count changes.
  *
  * @tparam ID       identifier type.
  * @tparam CONSUMER consumer type.
  */
trait MessageCountingAuditStoreLogging[ID, RECORD, CONSUMER] extends AuditStoreLoggingImpl[ID, RECORD, CONSUMER] with MessageCountingAuditStore[ID, RECORD, CONSUMER] with Logging {
  self: IngestAuditStoreHelper[ID, RECORD, CONSUMER] =>

  abstract override def addAndGetMessageCount(id: ID, consumer: CONSUMER, delta: Long): Option[Long] = {
    // The count is returned unchanged, so logging never alters the result.
    val countOpt = super.addAndGetMessageCount(id, consumer, delta)
    logIfLoggingEnabled(id, consumer) {
      s"AuditStoreLogging addAndGetMessageCount delta:$delta"
    }
    countOpt
  }
}

/**
  * Defines the isLoggingEnabled method used by AuditStoreLoggingImpl to determine whether a given record should have its calls to the
  * store logged.
  */
trait AuditStoreLogging[ID, RECORD, CONSUMER] {
  /**
    * Determines if the record should be logged.  It used for selective logging based on custom rules
    * defined by the concrete class.
    */
  def isLoggingEnabled(record: RECORD): Boolean
}

trait IngestAuditStoreHelper[ID, RECORD, CONSUMER] {
  protected def getRecord(id: ID, consumer: CONSUMER): Option[RECORD]
}
