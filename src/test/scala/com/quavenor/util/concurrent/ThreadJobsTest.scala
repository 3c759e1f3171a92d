/*
 * Tests the threading and control helpers. The cases cover thread naming, variable-delay
 * scheduling that keeps going after a run throws, SafeRunnable's rerun after a failure, how
 * SumoNonFatal and CausedByInterrupt classify throwables, and the immutable AnyRefMap wrapper.
 * They also cover key-value string extraction with limits, and out-of-memory handling, which exits
 * the JVM. For that reason the out-of-memory case runs DumpAndExit in a child JVM and checks its
 * exit code and the thread dump left in a temporary directory.
 */
package com.quavenor.util.concurrent

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutionException, TimeUnit}

import com.quavenor.util.collections.immutable.AnyRefMap
import com.quavenor.util.control.{CausedByInterrupt, SumoNonFatal}
import com.quavenor.util.lifecycle.SafeRunnable
import com.quavenor.util.log.LoggingHelper
import com.quavenor.util.memory.SystemExitOutOfMemoryHandler
import com.quavenor.util.poll.Poller
import com.quavenor.util.{ChildJvm, KeyValueExtractionException, KeyValueStringMapExtractor, KvErrorType, KvExtractorLimitsParameter}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class ThreadJobsTest {
  @Test def namedThreadsAndVariableRateScheduling(): Unit = {
    val factory = NamedThreadFactory.ofDaemonThreads("worker")
    val first = factory.newThread(new Runnable { def run(): Unit = () })
    // Each factory numbers its threads from 1 and installs SumoUncaughtExceptionHandler on them.
    assertEquals(("worker-1", true), (first.getName, first.isDaemon))
    assertEquals("worker-2", factory.newThread(new Runnable { def run(): Unit = () }).getName)
    assertFalse(NamedThreadFactory.ofNonDaemonThreads("x").newThread(new Runnable { def run(): Unit = () }).isDaemon)
    assertTrue(first.getUncaughtExceptionHandler.isInstanceOf[com.quavenor.util.SumoUncaughtExceptionHandler])

    val executor = new ScheduledThreadPoolVariableRateExecutor(1, factory)
    val runs = new AtomicInteger
    var delay = 5L
    val future = executor.scheduleWithVariableDelay(0, delay, TimeUnit.MILLISECONDS) {
      // The second run throws, so reaching four runs shows that an exception does not end the
      // schedule.
      if (runs.incrementAndGet() == 2) throw new RuntimeException("logged, not fatal")
    }
    assertTrue(new Poller(5, 5000).poll(runs.get >= 4))
    future.cancel(true)
    assertTrue(future.isCancelled)
    val after = runs.get
    Thread.sleep(50)
    // After cancel, at most one more run is allowed, namely one already under way.
    assertTrue(runs.get <= after + 1)
    executor.shutdownNow()
  }

  @Test def safeRunnableAndControlHelpers(): Unit = {
    var attempts = 0
    new SafeRunnable {
      // The first call throws and the second succeeds, so run ends with two attempts.
      def safeRun: Unit = { attempts += 1; if (attempts < 2) throw new IllegalStateException }
    }.run()
    assertEquals(2, attempts)
    // StackOverflowError counts as non-fatal but OutOfMemoryError does not. CausedByInterrupt
    // follows the cause chain through two wrappers to the InterruptedException.
    assertTrue(SumoNonFatal(new StackOverflowError))
    assertFalse(SumoNonFatal(new OutOfMemoryError))
    assertTrue(SumoNonFatal(new RuntimeException))
    assertTrue(CausedByInterrupt(new ExecutionException(new RuntimeException(new InterruptedException))))
    assertEquals(None, CausedByInterrupt.unapply(new RuntimeException))
  }

  @Test def outOfMemoryDumpsThreadsAndExits(): Unit = {
    val dir = Files.createTempDirectory("oom").toFile
    // The child runs in a temporary directory, so the "threads" dump file lands there. Exit code 5
    // comes from the handler DumpAndExit installs.
    assertEquals(5, ChildJvm.runIn(dir, DumpAndExit))
    val dump = new String(Files.readAllBytes(new File(dir, "threads").toPath))
    assertTrue(dump.contains("\"main\""), dump)
    assertTrue(dump.contains("com.quavenor.util.log.ThreadDumper"), dump)
  }

  @Test def immutableAnyRefMap(): Unit = {
    val underlying = mutable.AnyRefMap("a" -> 1)
    val map = new AnyRefMap(underlying)
    val added = map + ("b" -> 2)
    assertEquals(Map("a" -> 1, "b" -> 2), added)
    // Adding returns a new map and leaves the wrapper's own contents unchanged. Removing or
    // concatenating likewise returns new maps.
    assertEquals(Map("a" -> 1), map)
    assertEquals(Map.empty[String, Int], map - "a")
    assertEquals(Map("a" -> 1, "c" -> 3), map ++ Seq("c" -> 3))
    assertEquals(Some(1), map.get("a"))
    val builder = AnyRefMap.newBuilder[String, Int]
    builder += ("x" -> 9)
    assertEquals(Map("x" -> 9), builder.result())
    assertTrue(AnyRefMap.empty[String, Int].isEmpty)
  }

  @Test def keyValueExtractionWithLimits(): Unit = {
    // Pairs are split on commas, and keys and values are trimmed. Each pair splits at its first
    // '=', so b keeps "x=y".
    assertEquals(Map("a" -> "1", "b" -> "x=y"), KeyValueStringMapExtractor.extract(" a = 1 ,b=x=y"))
    assertEquals(Map("a" -> "1"), KeyValueStringMapExtractor.extract("a=1", useLegacyExtraction = true))
    // Worked trace: "key" is longer than 2 (KeyLength), "123456" is longer than 3 (ValueLength), x
    // and y fill the two allowed pairs, and "K=4" exceeds them (MaxPairExceeded).
    val limited = KeyValueStringMapExtractor.extractWithLimits(Left("key=1,k=123456,x=2,y=3,K=4"),
      KvExtractorLimitsParameter(maxNumberOfKvps = Some(2), maxKeyLength = Some(2), maxValueLength = Some(3), caseSensitive = false))
    assertEquals(Map("x" -> "2", "y" -> "3"), limited.content)
    assertEquals(List(KvErrorType.KeyLength -> 1, KvErrorType.ValueLength -> 1, KvErrorType.MaxPairExceeded -> 1), limited.validationResults)
    // Without case sensitivity, A and a are the same key and are counted once as DuplicateKeys.
    val duplicates = KeyValueStringMapExtractor.extractWithLimits(Left("A=1,a=2"), KvExtractorLimitsParameter(caseSensitive = false))
    assertEquals(List(KvErrorType.DuplicateKeys -> 1), duplicates.validationResults)
    // A pair without '=' or with a blank key makes extraction throw.
    assertThrows(classOf[KeyValueExtractionException], () => KeyValueStringMapExtractor.extract("novalue"))
    assertThrows(classOf[KeyValueExtractionException], () => KeyValueStringMapExtractor.extract(" =1"))
    assertTrue(KeyValueStringMapExtractor.applyLimitsOnInputKvpMap(Map(), KvExtractorLimitsParameter()).content.isEmpty)
    // The same limits work on a map that is already parsed, and "long" is dropped for exceeding
    // one character.
    assertEquals(Map("k" -> "v"), KeyValueStringMapExtractor.applyLimitsOnInputKvpMap(Map("k" -> "v", "long" -> "v"),
      KvExtractorLimitsParameter(maxKeyLength = Some(1))).content)
  }
}

/**
 * Child JVM entry point: after installing a handler that exits with 5, it logs an OutOfMemoryError
 * through LoggingHelper. The test expects a thread dump and that exit code.
 */
object DumpAndExit {
  def main(args: Array[String]): Unit = {
    com.quavenor.util.memory.OutOfMemoryHandler.instance = Some(new SystemExitOutOfMemoryHandler(5))
    LoggingHelper.error(new OutOfMemoryError("child"), "out of memory")
  }
}
