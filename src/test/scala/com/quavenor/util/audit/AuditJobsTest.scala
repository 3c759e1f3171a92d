/*
 * Tests the in-memory audit store on a manual clock, so entry ages are exact. Records are sent to
 * sets of consumers, marked processed, rolled back and counted per consumer, then looked up by
 * age. The second test stacks the guarded and logging traits on the store, then feeds its counter
 * lookup into UnprocessedRecordMonitor and checks start and stop.
 */
package com.quavenor.util.audit

import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

import com.quavenor.util.time.ManuallyMovingTimeSource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AuditJobsTest {
  private def store(clock: ManuallyMovingTimeSource) = {
    val s = new InMemoryAuditStore[String, String, String](Duration.ofHours(1), 100000, (id, record, consumer) => id.length)
    // The clock is swapped in right after construction, so every timestamp the store takes comes
    // from the manual clock.
    s.overrideTimeSource(clock)
    s
  }

  @Test def findsUnprocessedRecordsByAge(): Unit = {
    val clock = new ManuallyMovingTimeSource
    clock.setTime(1000000)
    val audit = store(clock)
    audit.recordSent("r1", "record one", Set("c1", "c2"))
    audit.recordSent("r2", "record two", Set("c1"))
    audit.recordProcessed("r1", "c1")
    audit.recordSent("r4", "record four", Set("c1", "c2"))
    audit.addAndGetMessageCount("r4", "c1", 2)
    // r4 was sent to c1 and c2, but only c1's counter moved, so c2 still reads 0.
    assertEquals(Some(0L), audit.getMessageCount("r4", "c2"), "each consumer counts on its own")
    audit.recordProcessed("r4", "c1")
    // r2 and c1 go from 0 to 3 with the add, then to 1 with the removal of 2.
    assertEquals(Some(3L), audit.addAndGetMessageCount("r2", "c1", 3))
    assertEquals(Some(1L), audit.removeAndGetMessageCount("r2", "c1", 2))
    audit.recordProcessed("r2", "c1")
    // Marking r2 processed does not drop the entry while its counter is 1, whereas r1/c1,
    // processed at count 0, is absent from the listing below.
    assertEquals(Some(1L), audit.getMessageCount("r2", "c1"), "processed but counted records stay")
    clock.advance(60000)
    audit.recordSent("r3", "record three", Set("c1"))
    audit.recordRollback("r3", Set("c1"))
    // Every entry is at most 60 s old, so a two-minute threshold finds nothing.
    assertTrue(audit.findUnprocessedRecords(Duration.ofMinutes(2)).isEmpty)
    val old = audit.findUnprocessedCounters(Duration.ofSeconds(30)).toList.map(e => (e.id, e.consumer, e.counter, e.isProcessed))
    // The entries older than 30 s are r1/c2 (0, unprocessed), r2/c1 (1, processed), r4/c1 (2,
    // processed) and r4/c2 (0, unprocessed).
    assertEquals(Set(("r1", "c2", 0L, false), ("r2", "c1", 1L, true), ("r4", "c1", 2L, true), ("r4", "c2", 0L, false)), old.toSet)
    // A second lookup at the same age comes back empty, so the counter lookup removes what it
    // reports.
    assertTrue(audit.findUnprocessedRecords(Duration.ofSeconds(30)).isEmpty, "reported entries are removed")
  }

  @Test def guardsLoggingAndMonitor(): Unit = {
    val clock = new ManuallyMovingTimeSource
    clock.setTime(0)
    var logged = List.empty[String]
    var on = false
    val guarded = new InMemoryAuditStore[String, String, String](Duration.ofHours(1), 100000, (_, _, _) => 1)
      with GuardedIngestAuditStore[String, String, String] with GuardedMessageCountingAuditStore[String, String, String]
      with IngestAuditStoreLogging[String, String, String] with MessageCountingAuditStoreLogging[String, String, String] {
      // While enabled() is false the store ignores the first recordSent, so no count exists for
      // r1.
      def enabled(): Boolean = on
      // Only records starting with "log" are logged, so nothing about the quiet r2 reaches info,
      // and exactly two messages are expected.
      def isLoggingEnabled(record: String): Boolean = record.startsWith("log")
      override def info(msg: String, params: Any*): Unit = logged :+= msg
    }
    guarded.overrideTimeSource(clock)
    guarded.recordSent("r1", "logged record", Set("c1"))
    assertEquals(None, guarded.getMessageCount("r1", "c1"))
    on = true
    guarded.recordSent("r1", "logged record", Set("c1"))
    guarded.addAndGetMessageCount("r1", "c1", 2)
    guarded.recordSent("r2", "quiet record", Set("c1"))
    assertEquals(Some(2L), guarded.getMessageCount("r1", "c1"))
    assertEquals(2, logged.size)
    assertTrue(logged.head.startsWith("AuditStoreLogging recordSent: id=r1"))

    // After 10 s both sent entries are older than the monitor's 5 s, so one check reports both r1
    // and r2 to the callback.
    clock.advance(10000)
    var reported = Seq.empty[MessageCountingAuditStore.Entry[String, String, String]]
    val monitor = new UnprocessedRecordMonitor[MessageCountingAuditStore.Entry[String, String, String]]("monitor",
      guarded.findUnprocessedCounters, () => Duration.ofSeconds(5), () => Duration.ofSeconds(1), () => true, () => 1,
      Some(found => reported = found))
    assertEquals(2, monitor.checkForUnProcessedRecords(Duration.ofSeconds(5)))
    assertEquals(Set("r1", "r2"), reported.map(_.id).toSet)
    // With its Boolean function returning false, the monitor reports 0 even though its finder
    // would yield an item.
    assertEquals(0, new UnprocessedRecordMonitor[Int]("off", _ => Iterator(1), () => Duration.ZERO, () => Duration.ZERO,
      () => false, () => 1, None).checkForUnProcessedRecords(Duration.ZERO))

    val passes = new AtomicInteger
    val looping = new UnprocessedRecordMonitor[Int]("looping", _ => { passes.incrementAndGet(); Iterator.empty },
      () => Duration.ZERO, () => Duration.ofMillis(5), () => true, () => 1, None)
    // The immediate stop and second start check that a monitor can be restarted. The pass count
    // taken afterwards must grow during the sleep.
    looping.start()
    looping.stop()
    looping.start()
    val before = passes.get
    Thread.sleep(100)
    looping.stop()
    assertTrue(passes.get > before, "checks again after a restart")
  }
}
