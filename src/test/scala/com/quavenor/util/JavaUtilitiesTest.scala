/*
 * Tests the package's utilities through their public calls: log metering, random, hex and charset
 * helpers, line reading from files and classpath resources, JSON layout, day-hour-minute-second
 * formatting, Trigger flushing and status reporting, stop watches with a perf4j MBean, and module
 * version lookup. Several of these share state across the whole JVM: the yammer meters named under
 * Log's class, the platform MBean server, and what Metrics remembers about the MBean. For that
 * reason the meter tests compare counts before and after a call instead of checking absolute
 * values. The stop watch test also depends on the order of its steps.
 */
package com.quavenor.util

import java.io.File
import java.nio.file.Files
import java.util.MissingFormatArgumentException
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import com.quavenor.util.log.Log
import com.quavenor.util.version.ModuleVersion
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JavaUtilitiesTest {

  /**
   * Asking yammer for a meter whose name is already registered returns the existing meter, so
   * reading its count before and after a call measures only what that call added.
   */
  private def logMeter(level: String) = com.yammer.metrics.Metrics.newMeter(classOf[Log], level, "calls", TimeUnit.MINUTES)

  @Test def logMarksTheLevelMeterAndTheThrowableMeter(): Unit = {
    // The counts are read first because other tests may already have marked these meters. The warn
    // call passes a RuntimeException, so it is expected to mark the throwable meter as well as the
    // warn meter.
    val (info, warn, throwable) = (logMeter("info").count, logMeter("warn").count, logMeter("throwable").count)
    Log.info(this, "hello %s", "world")
    Log.warn(classOf[JavaUtilitiesTest], new RuntimeException("boom"), "failed %d times", Int.box(2))
    assertEquals(info + 1, logMeter("info").count)
    assertEquals(warn + 1, logMeter("warn").count)
    assertEquals(throwable + 1, logMeter("throwable").count)
  }

  @Test def logWithMissingArgumentThrowsBeforeCounting(): Unit = {
    val before = logMeter("error").count
    // The format has two %s and only one argument, so formatting throws. The unchanged count that
    // follows shows the error meter is only marked after formatting succeeds.
    assertThrows(classOf[MissingFormatArgumentException], () => Log.error(this, "%s and %s", "one"))
    assertEquals(before, logMeter("error").count)
  }

  @Test def utilHelpers(): Unit = {
    // The expected form is 16 upper-case hex digits, zero-padded, so 255 gives 00000000000000FF.
    // For -2 the digits are its two's complement, and parsing them back with BigInteger base 16
    // gives -2 again, because longValue keeps the low 64 bits.
    assertEquals("00000000000000FF", Util.formatHex(255L))
    assertEquals("FFFFFFFFFFFFFFFE", Util.formatHex(-2L))
    assertEquals(-2L, new java.math.BigInteger(Util.formatHex(-2L), 16).longValue)
    val random = Util.getRandomString(50)
    assertEquals(50, random.length)
    // Only digits and lower-case ASCII letters are expected. The call without a length must give
    // 20 characters, and 100 draws from nextRandomInt(3) must all fall in 0 to 2.
    assertTrue(random.forall(c => c.isDigit || ('a' to 'z').contains(c)))
    assertEquals(20, Util.getRandomString.length)
    assertTrue((1 to 100).map(_ => Util.nextRandomInt(3)).forall(n => n >= 0 && n < 3))
    assertNotEquals(Util.createId, Util.createId)
    // The e-acute is outside ASCII, so the round trip checks that the character is encoded and
    // decoded properly. The second read checks that asString leaves the buffer readable again.
    val buffer = Util.asByteBuffer("h\u00e9llo")
    assertEquals("h\u00e9llo", Util.asString(buffer))
    assertEquals("h\u00e9llo", Util.asString(buffer), "the buffer can be read again")
    // Bytes encoded as UTF-16 start with a byte order mark, and decoding them with the same
    // charset name must still give plain "abc". An unknown charset name must surface as a
    // RuntimeException.
    assertEquals("abc", Util.asString("abc".getBytes("UTF-16"), "UTF-16"))
    assertThrows(classOf[RuntimeException], () => Util.asString("abc".getBytes, "no-such-charset"))
    val start = System.currentTimeMillis
    Util.sleep(20)
    assertTrue(System.currentTimeMillis - start >= 20)
  }

  @Test def ioUtilReadsFilesAndResources(): Unit = {
    val file = File.createTempFile("lines", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, "a\nb\n".getBytes)
    // The casts pick assertArrayEquals' Object[] overload. The resource lines.txt must be on the
    // test classpath with three lines, and the range 1 to 2 yields only "second", so the end index
    // is exclusive.
    assertArrayEquals(Array[AnyRef]("a", "b"), IOUtil.getLines(file.getPath).asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("first", "second", "third"),
      IOUtil.getLinesFromSystemResource("lines.txt").asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("second"), IOUtil.getLinesFromSystemResource("lines.txt", 1, 2).asInstanceOf[Array[AnyRef]])
    // A missing resource must fail with a message that names it.
    val missing = assertThrows(classOf[RuntimeException], () => IOUtil.getLinesFromSystemResource("missing.txt", 0, 1))
    assertTrue(missing.getMessage.contains("missing.txt"))
  }

  @Test def jsonFormatterIndentsObjectsAndKeepsArraysInline(): Unit = {
    val out = new java.lang.StringBuilder
    new JsonFormatter().format("{\"a\":1,\"b\":[1,2],\"c\":{\"d\":\"x,{y}\"}}", out)
    // Each object member goes on its own line, indented four spaces per level, and each comma is
    // followed by four spaces before the line break. A nested object opens its brace on a new
    // line, while the array stays inline. The commas and braces inside the string "x,{y}" are left
    // alone.
    assertEquals("{\n    \"a\" : 1,    \n    \"b\" : [1,2],    \n    \"c\" : \n    {\n        \"d\" : \"x,{y}\"\n    }\n}",
      out.toString)
  }

  @Test def timestampFormatterGivesDaysHoursMinutesSeconds(): Unit = {
    // Worked example: 871350000 ms is 10 days (864000000) plus 7350000, which is 2 h (7200000)
    // plus 150000, which is 2 min (120000) plus 30 s. For 30999 the 999 ms are dropped, not
    // rounded up.
    assertEquals("10:02:02:30", TimestampFormatter.formatDHMS(871350000L))
    assertEquals("00:00:00:30", TimestampFormatter.formatDHMS(30999L))
  }

  @Test def triggerFlushesOnCountAndOnStop(): Unit = {
    val flushes = new AtomicInteger
    // The callback only counts flushes, so the assertions below show exactly when the trigger
    // fired.
    val trigger = com.quavenor.util.scala.TriggerFactory("source", "type", 3, 60000, -1, () => flushes.incrementAndGet())
    trigger.add(1, 10)
    trigger.add(1, 10)
    assertEquals(0, flushes.get)
    // The first two adds leave the count at 0, and the third add flushes at once.
    trigger.add(1, 10)
    assertEquals(1, flushes.get)
    // A stop with nothing pending must not flush, while a stop after one more add flushes that
    // add, bringing the count to 2.
    trigger.stop()
    assertEquals(1, flushes.get, "nothing pending, nothing flushed")
    trigger.add(1, 10)
    trigger.stop()
    assertEquals(2, flushes.get)
  }

  @Test def triggerFlushesOnTheWindowAndReportsStatus(): Unit = {
    val flushed = new CountDownLatch(1)
    val status = new CountDownLatch(1)
    // Both vars are written by the callback on the trigger's own thread and read by the test
    // thread once the latches open.
    @volatile var totals = (0L, 0L)
    @volatile var minuteRate = 0.0
    val trigger = new Trigger("source", "type", 1000, 100, 0, new Runnable {
      def run(): Unit = flushed.countDown()
    }) {
      // Every report falls in the first second of a minute.
      override protected def getSecond(now: Long): Int = 0
    }
    trigger.setCallback(new Trigger.MetricsCallback {
      def callback(now: Long, elapsed: Long, source: String, triggerType: String, totalMessageCount: Long, totalByteCount: Long,
                   flushCount: Long, rolling10: Double, thisMinute: Double, lastMinute: Double): Unit = {
        totals = (totalMessageCount, totalByteCount)
        minuteRate = thisMinute
        // The status latch opens only on a report that includes both messages, so the totals
        // checked below are the ones for the add before start.
        if (totalMessageCount == 2) status.countDown()
      }
    })
    // The add comes before start, so the first window already has a pending message to flush.
    trigger.add(2, 2048)
    trigger.start()
    // Stopping in finally keeps the trigger's thread from outliving a failed assertion.
    try {
      assertTrue(flushed.await(5, TimeUnit.SECONDS))
      assertTrue(status.await(5, TimeUnit.SECONDS))
      assertEquals((2L, 2048L), totals)
      assertTrue(java.lang.Double.isFinite(minuteRate), "rate in the first second of a minute")
    } finally trigger.stop()
  }

  @Test def stopWatchesWithAndWithoutThePerf4jMBean(): Unit = {
    import org.perf4j.helpers.StatisticsExposingMBean
    // The MBean is registered under the perf4j name before any stop watch is requested. The first
    // lookup must then expose its tag as an MBean attribute.
    val mbean = new StatisticsExposingMBean("org.perf4j:type=StatisticsExposingMBean,name=Perf4J", new java.util.ArrayList[String](), new java.util.ArrayList[org.perf4j.helpers.AcceptableRangeConfiguration]())
    val name = "org.perf4j:type=StatisticsExposingMBean,name=Perf4J"
    management.ManagementUtil.registerMBean(mbean, name)
    val watch = Metrics.getStopWatch("exposedTag")
    assertEquals("exposedTag", watch.getTag)
    assertTrue(mbean.getMBeanInfo.getAttributes.exists(_.getName.startsWith("exposedTag")))

    // After unregistering, a lookup still returns a working stop watch. A later re-registration is
    // expected not to expose new tags, because Metrics keeps the result of finding the MBean
    // missing.
    management.ManagementUtil.unregisterMBean(name)
    assertEquals("otherTag", Metrics.getStopWatch("otherTag").getTag)
    management.ManagementUtil.registerMBean(mbean, name)
    Metrics.getStopWatch("laterTag")
    assertFalse(mbean.getMBeanInfo.getAttributes.exists(_.getName.startsWith("laterTag")), "exposure stays off once the MBean was missing")
  }

  @Test def moduleVersionAndGitHash(): Unit = {
    // The module names refer to metadata on the test classpath. quavunbuilt has a version but no
    // git hash, so the hash comes back as UNKNOWN, and an unknown module gives UNKNOWN for its
    // version.
    assertEquals("1.2.3", ModuleVersion.getModuleVersion(getClass, "quavtest"))
    assertEquals("abc1234", ModuleVersion.getModuleGitHash(getClass, "quavtest"))
    assertEquals("2.0", ModuleVersion.getModuleVersion(getClass, "quavunbuilt"))
    assertEquals(ModuleVersion.UNKNOWN, ModuleVersion.getModuleGitHash(getClass, "quavunbuilt"))
    assertEquals(ModuleVersion.UNKNOWN, ModuleVersion.getModuleVersion(getClass, "nosuchmodule"))
  }
}
