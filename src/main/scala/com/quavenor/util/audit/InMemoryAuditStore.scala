/*
 * Keeps an in-memory audit trail of sent records, one entry per id and consumer pair, in a Guava
 * cache bounded by write-age expiry and a total weight. recordSent creates entries with a zero
 * counter, addAndGetMessageCount moves the counter and refreshes the modified time, and
 * recordProcessed either drops the entry when its counter is zero or flags it processed.
 * findUnprocessedCounters scans a snapshot of the cache, discards processed zero-counter entries,
 * and removes and reports entries whose modified time is older than the given age, optionally
 * listing non-negative counters before negative ones. Entries lost to expiry or size eviction are
 * not reported.
 */
package com.quavenor.util.audit

import java.time.{Duration => JavaDuration}
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.atomic.AtomicLong

import com.google.common.cache._
import com.quavenor.util.audit.IngestAuditStore.Entry
import com.quavenor.util.audit.MessageCountingAuditStore.{Entry => MessageCountingEntry}
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import org.joda.time.DateTime

import scala.jdk.CollectionConverters._

/**
 * Selects which counter signs one scan pass reports.
 */
object UnprocessedCounterInclude extends Enumeration {
  val All, GreatherThanOrEqualToZero, LessThanZero = Value
}

class InMemoryAuditStore[ID, RECORD, CONSUMER](
  expireAfterWriteDuration: JavaDuration,
  maximumWeight: Long,
  sizeOf: (ID, RECORD, CONSUMER) => Int
) extends IngestAuditStore[ID, RECORD, CONSUMER]
  with MessageCountingAuditStore[ID, RECORD, CONSUMER]
  with IngestAuditStoreHelper[ID, RECORD, CONSUMER]
  with TimeSource with Logging {
  case class LocalKey(id: ID, consumer: CONSUMER)
  /**
   * modifiedTime starts at the construction time and is later bumped by counter updates and
   * setLastModifiedTimestampToNow; scans compare it against the age threshold.
   */
  case class LocalValue(record: RECORD, counter: AtomicLong, var isProcessed: Boolean) {
    @volatile var modifiedTime: Long = now
  }

  /**
   * Changing modifiedTime or the counter is not a cache write, so expiry still counts from the put
   * in recordSent.
   */
  private[audit] val store: Cache[LocalKey, LocalValue] = CacheBuilder.newBuilder()
      .expireAfterWrite(expireAfterWriteDuration.toMillis, MILLISECONDS)
      .maximumWeight(maximumWeight)
      .recordStats()
      .weigher(new Weigher[LocalKey, LocalValue]() {
        // Weight is sizeOf plus a fixed 32; for example a sizeOf of 100 weighs 132 against
        // maximumWeight.
        def weigh(key: LocalKey, value: LocalValue) = {
          // assuming 64 bit jvm
          sizeOf(key.id, value.record, key.consumer) +
              16 + // the object header
              8 + // the RECORD ref
              8 // the AtomicLong ref
        }
      })
      .removalListener(new RemovalListener[LocalKey, LocalValue]() {
        override def onRemoval(notification: RemovalNotification[LocalKey, LocalValue]): Unit = {
          notification.getCause match {
            // Only size evictions are logged; expiry, invalidation and replacement pass silently.
            case RemovalCause.SIZE => info("InMemoryAuditStore records deleted because of size " +
                s"limit reached for guava cache. Size: ${store.size()}")
            case _ =>
          }
        }
      })
      .build()

  /**
   * A missing key is a no-op; no entry is created.
   */
  override def setLastModifiedTimestampToNow(id: ID, consumer: CONSUMER): Unit = {
    Option(store.getIfPresent(LocalKey(id, consumer))) foreach { record => {
      record.modifiedTime = now
    }}
  }

  protected def getRecord(id: ID, consumer: CONSUMER): Option[RECORD] =
    Option(store.getIfPresent(LocalKey(id, consumer))).map(_.record)

  def recordSent(id: ID, record: RECORD, consumers: Set[CONSUMER]): Unit = {
    // Each consumer key gets its own LocalValue (counter, isProcessed flag, modifiedTime set to now).
    consumers.foreach(consumer => store.put(LocalKey(id, consumer), LocalValue(record, new AtomicLong(0L), false)))
  }

  /**
   * A zero counter means nothing is outstanding, so the entry goes at once; otherwise it stays,
   * flagged, until a scan removes it.
   */
  def recordProcessed(id: ID, consumer: CONSUMER): Unit = {
    Option(store.getIfPresent(LocalKey(id, consumer))).foreach { localValue: LocalValue =>
      if (0 == localValue.counter.get()) {
        store.invalidate(LocalKey(id, consumer))
      } else {
        localValue.isProcessed = true
      }
    }
  }

  def recordRollback(id: ID, consumers: Set[CONSUMER]): Unit = {
    consumers.foreach(consumer => store.invalidate(LocalKey(id, consumer)))
  }

  def getMessageCount(id: ID, consumer: CONSUMER): Option[Long] =
    Option(store.getIfPresent(LocalKey(id, consumer))) map {
      _.counter.get()
    }

  /**
   * Returns None when the entry is absent, creating nothing; for example a counter of 2 with delta
   * -3 returns -1.
   */
  def addAndGetMessageCount(id: ID, consumer: CONSUMER, delta: Long): Option[Long] =
    Option(store.getIfPresent(LocalKey(id, consumer))) map { record =>
      record.modifiedTime = now
      record.counter.addAndGet(delta)
    }

  /**
   * The counter and processed flag are dropped, and the modified time becomes the produce time.
   */
  def findUnprocessedRecords(age: JavaDuration): Iterator[Entry[ID, RECORD, CONSUMER]] = {
    findUnprocessedCounters(age).map(e =>
      Entry(e.id, e.record, e.consumer, e.produceTime)
    )
  }

  /**
   * Selected entries are invalidated as part of building the result, so each is reported by at
   * most one scan.
   */
  private def getUnprocessedCountersIterator(
    entries: Seq[java.util.Map.Entry[LocalKey, LocalValue]],
    threshold: DateTime,
    include: UnprocessedCounterInclude.Value = UnprocessedCounterInclude.All
  ): Iterator[MessageCountingEntry[ID, RECORD, CONSUMER]] = {
    entries.flatMap { entry =>
      val localValue = entry.getValue
      // Processed with a zero counter is removed whatever its age and never reported.
      if (localValue.isProcessed && localValue.counter.get == 0) {
        // This is a success case but invalidate it just in case
        // race condition happens...
        store.invalidate(entry.getKey)
        None
      } else {
        val time = new DateTime(localValue.modifiedTime)
        // TODO: the following logic will cause otherwise long lasting negative counters having `age` delay
        if (time.isBefore(threshold)) { // old enough :)
          // Removes the entry from the store and reports it.
          def inclusion(entry: java.util.Map.Entry[LocalKey, LocalValue], localValue: LocalValue, time: DateTime): Option[MessageCountingEntry[ID, RECORD, CONSUMER]] = {
            store.invalidate(entry.getKey)
            Some(new MessageCountingEntry[ID, RECORD, CONSUMER](entry.getKey.id, localValue.record, entry.getKey.consumer,
              localValue.counter.get(), time, localValue.isProcessed))
          }

          // A counter of -2 is reported under All and LessThanZero; under
          // GreatherThanOrEqualToZero it is skipped and left in the store for the other pass.
          include match {
            case UnprocessedCounterInclude.All =>
              inclusion(entry, localValue, time)
            case UnprocessedCounterInclude.GreatherThanOrEqualToZero =>
              if (localValue.counter.get >= 0)
                inclusion(entry, localValue, time)
              else
                None
            case UnprocessedCounterInclude.LessThanZero =>
              if (localValue.counter.get < 0)
                inclusion(entry, localValue, time)
              else
                None
          }
        } else {
          None
        }
      }
    }.iterator
  }

  def findUnprocessedCounters(age: JavaDuration): Iterator[MessageCountingEntry[ID, RECORD, CONSUMER]] = {
    // Copies the entries first, so changes made during the scan do not disturb the iteration.
    val entries = store.asMap().entrySet().asScala.toSeq
    val threshold = jodaNow.minus(age.toMillis)

    // Both passes use the same snapshot and threshold, and their sign filters do not overlap, so
    // non-negative counters come first in the result.
    if (enableReportingPositiveCounterBeforeNegativeCounter()) {
      getUnprocessedCountersIterator(entries, threshold, UnprocessedCounterInclude.GreatherThanOrEqualToZero) ++
        getUnprocessedCountersIterator(entries, threshold, UnprocessedCounterInclude.LessThanZero)
    } else {
      getUnprocessedCountersIterator(entries, threshold, UnprocessedCounterInclude.All)
    }
  }
}
