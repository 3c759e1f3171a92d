/*
 * Tests the time utilities. TimeReference types parse relative, literal, zoned and absolute forms
 * and resolve them against a given now and zone. TimeConstants does its arithmetic in Long. The
 * file also covers millisecond ranges, java.time and Joda intervals and their conversions,
 * IntervalUtil's set operations, block timing and TimedBlock logging, DynamicTimePeriod
 * properties, IntervalCounter, Jitterer, TimeSourceTicker and DynamicFrequencyRateLimiter. Every
 * class that depends on the clock gets a manual or scripted time source, so its results are fixed.
 */
package com.quavenor.util.time

import java.time.{Instant, LocalDateTime, ZoneId}
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

import com.netflix.config.ConfigurationManager
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.javatime.{Interval => JInterval, JodaConverters}
import org.joda.time.{DateTime, Interval}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration.FiniteDuration

class TimeJobsTest {
  private val zone = TimeZone.getTimeZone("America/New_York")
  /**
   * Reads a local date-time in the New York zone and turns it into epoch milliseconds, so expected
   * values can be written as wall-clock times.
   */
  private def at(text: String) = LocalDateTime.parse(text).atZone(ZoneId.of("America/New_York")).toInstant.toEpochMilli
  private val now = at("2021-03-10T15:30:00")

  /**
   * A manual time source set to the given millisecond, for classes that allow their time source to
   * be overridden.
   */
  private def manual(time: Long) = {
    val source = new ManuallyMovingTimeSource
    source.setTime(time)
    source
  }

  @Test def timeReferencesResolveAgainstNowAndZone(): Unit = {
    // -1h30m means -(3,600,000 + 1,800,000) = -5,400,000 ms, kept in l as a signed offset.
    assertEquals(-5400000L, RelativeTimeReference("-1h30m").l)
    // resolve adds the offset to now.
    assertEquals(now - 5400000L, RelativeTimeReference("-1h30m").resolve(now, zone))
    // Surrounding spaces are trimmed and a leading + is allowed; 2w5s is two weeks plus five
    // seconds.
    assertEquals(now + 2.weeksAsMs + 5.secondsAsMs, RelativeTimeReference(" +2w5s ").resolve(now, zone))
    assertEquals(now - 30.minutesAsMs, RelativeTimeReference("  -30m ").resolve(now, zone))
    // The count and the unit are given separately, the unit is trimmed and case-insensitive, and
    // the result points back in time: 3 hours becomes -10,800,000 ms.
    assertEquals(-10800000L, LastModifierRelativeTimeReference("3", " Hours ").l)
    // "yesterday" resolves to local midnight of the day before now, and endTime to local midnight
    // of now's day, so together they span the whole previous day.
    assertEquals(at("2021-03-09T00:00:00"), LiteralTimeReference("yesterday").resolve(now, zone))
    assertEquals(at("2021-03-10T00:00:00"), LiteralTimeReference("yesterday").endTime(now, zone))
    // The start is still local midnight in the zone when now moves to a later day.
    assertEquals(at("2021-03-14T00:00:00"), LiteralTimeReference("yesterday").resolve(at("2021-03-15T10:00:00"), zone))
    // "last day" resolves the same way as "yesterday".
    assertEquals(at("2021-03-14T00:00:00"), LiteralTimeReference("last day").resolve(at("2021-03-15T10:00:00"), zone))
    // "previous month" resolves to local midnight on the first day of the month before now's
    // month.
    assertEquals(at("2021-02-01T00:00:00"), LiteralTimeReference("previous month").resolve(now, zone))
    // maxDuration for a one-day literal is 86,400,000 ms.
    assertEquals(1.daysAsMs, LiteralTimeReference("yesterday").maxDuration())
    // The date-time text is read in the zone passed to resolve, not in UTC.
    assertEquals(at("2020-05-01T10:00:00"), ZonedTimeReference("2020-05-01 10:00:00").resolve(now, zone))
    // An absolute reference ignores both now and zone.
    assertEquals(1234L, AbsoluteTimeReference(1234).resolve(now, zone))
    // getInitializerString gives back the text the reference was built from.
    assertEquals("-1h", TimeReference.getInitializerString(LiteralTimeReference("-1h")))
    assertTrue(LiteralTimeReference.isValidString("today"))
    assertFalse(ZonedTimeReference.isValidZonedTime("not a date"))
  }

  @Test def badTimeReferencesAreRejected(): Unit = {
    // An unknown unit, an oversized count and null text all fail at construction with
    // InvalidTimeReferenceException.
    assertThrows(classOf[InvalidTimeReferenceException], () => RelativeTimeReference("-1x"))
    assertThrows(classOf[InvalidTimeReferenceException], () => RelativeTimeReference("99999999999s"))
    assertThrows(classOf[InvalidTimeReferenceException], () => RelativeTimeReference(null: String))
    assertThrows(classOf[InvalidTimeReferenceException], () => LastModifierRelativeTimeReference("3", "fortnights"))
    // An unknown literal is only rejected at resolve time, while a bad zoned string fails as soon
    // as it is built.
    assertThrows(classOf[IllegalArgumentException], () => LiteralTimeReference("someday").resolve(now, zone))
    assertThrows(classOf[IllegalArgumentException], () => ZonedTimeReference("not a date"))
    // A reference built from a number has no initializer text, so asking for it throws.
    assertThrows(classOf[Exception], () => TimeReference.getInitializerString(LastModifierRelativeTimeReference(1)))
  }

  @Test def timeConstantsAreComputedInLong(): Unit = {
    assertEquals(5L, 5.milliseconds)
    assertEquals(3600000L, 1.hoursAsMs)
    // 30 days is 2,592,000,000 ms, already above Int's maximum, so the result only fits because
    // the arithmetic is done in Long.
    assertEquals(30L * 24 * 3600 * 1000, 30.daysAsMs)
    // A month counts as 31 days and a year as 366 days.
    assertEquals(31L * 24 * 3600 * 1000, 1.monthsAsMs)
    assertEquals(366L * 24 * 3600 * 1000, 1.yearsAsMs)
    // 4000 days is 345,600,000,000 ms, far beyond Int range.
    assertEquals(4000L * 24 * 3600 * 1000, 4000.daysAsMs)
  }

  @Test def millisecondRanges(): Unit = {
    // TimeRange includes both ends: contains(10) is true, [10, 12] overlaps [0, 10] at 10, and
    // intersecting with the disjoint [11, 20] throws.
    val range = TimeRange(0, 10)
    assertEquals(TimeRange(5, 10), range.intersection(TimeRange(5, 20)))
    assertThrows(classOf[IllegalArgumentException], () => range.intersection(TimeRange(11, 20)))
    assertTrue(range.contains(10))
    assertTrue(range.overlaps(TimeRange(10, 12)))
    assertEquals(6L, range.distanceTo(TimeRange(3, 20)))
    // Cuts the last 4 ms off [0, 10]: the rest is [0, 6] and the last piece is [6, 10].
    assertEquals((Some(TimeRange(0, 6)), TimeRange(6, 10)), range.cutOffLastInterval(4))
    // The range is split into 4 ms steps, and the last piece is shorter: [8, 10].
    assertEquals(Seq(TimeRange(0, 4), TimeRange(4, 8), TimeRange(8, 10)), TimeRange.partitionTimeRange(0, 10, FiniteDuration(4, "ms")))
    // Trimming the start past the end leaves nothing, so the result is None.
    assertEquals(None, range.trimStartOpt(11))
    // TimeRangeOpenEnd excludes its end, add shifts both ends by the same amount, and the Java
    // range keeps end 10.
    val open = TimeRangeOpenEnd(0, 10)
    assertFalse(open.contains(10))
    assertEquals(TimeRangeOpenEnd(5, 15), open.add(5))
    assertEquals(10L, open.toJavaTimerange.getEndTime)
  }

  @Test def javaTimeIntervalsAndConversions(): Unit = {
    // The java.time Interval is half-open: [0, 10) does not overlap [10, 20), and includes 9 but
    // not 10.
    val a = JInterval(0, 10)
    assertEquals(JInterval(5, 10), a.commonPart(JInterval(5, 20)))
    assertFalse(a.overlaps(JInterval(10, 20)))
    assertTrue(a.includes(Instant.ofEpochMilli(9)))
    assertFalse(a.includes(10L))
    import JodaConverters._
    val joda: Interval = a
    assertEquals(10L, joda.getEndMillis)
    assertEquals(a, JodaConverters.convert(joda))
    assertEquals(a, JInterval(new Interval(0, 10)))
    // Mixing both traits into one object brings conversions between scala, Joda and java.time
    // durations into scope.
    val conversions = new DurationConversions with JavaDurationConversions {}
    import conversions._
    assertEquals(1500L, (FiniteDuration(1500, "ms"): org.joda.time.Duration).getMillis)
    assertEquals(FiniteDuration(2, "s"), asScalaFiniteDuration(new org.joda.time.Duration(2000)))
    assertEquals(java.time.Duration.ofMillis(300), asJavaDuration(300L))
  }

  @Test def jodaIntervalAlgebra(): Unit = {
    val source = new Interval(0, 100)
    val holes = Set(new Interval(10, 20), new Interval(15, 30), new Interval(50, 60))
    // Joda intervals are half-open. The holes [10, 20) and [15, 30) overlap and act as one [10,
    // 30), so subtracting them and [50, 60) from [0, 100) leaves three pieces.
    assertEquals(List(new Interval(0, 10), new Interval(30, 50), new Interval(60, 100)), IntervalUtil.intervalDifference(source, holes))
    // With no holes, the source comes back unchanged.
    assertEquals(List(source), IntervalUtil.intervalDifference(source, Set()))
    assertEquals(Seq(new Interval(10, 30), new Interval(50, 60)), IntervalUtil.intervalUnion(holes.toSeq))
    assertEquals(Some(new Interval(15, 20)), IntervalUtil.intervalIntersection(new Interval(10, 20), new Interval(15, 30)))
    assertEquals(None, IntervalUtil.intervalIntersection(new Interval(10, 20), new Interval(50, 60)))
    // Overlaps are counted once: the union [10, 30) gives 20 and [50, 60) gives 10, which makes
    // 30. Against the 100 ms source this is the 0.3 fraction below.
    assertEquals(30L, IntervalUtil.durationCoveredMillis(holes.toSeq))
    assertEquals(0.3, IntervalUtil.coveredFraction(source, holes.toSeq), 0.0001)
    // IntervalStartOrdering sorts by start millisecond.
    assertEquals(List(10L, 15L, 50L), holes.toList.sorted(IntervalStartOrdering).map(_.getStartMillis))
    import JodaTimeConstants._
    // JodaTimeConstants gives Joda Durations: 5 minutes is 300,000 ms.
    assertEquals(300000L, 5.minutes.getMillis)
  }

  @Test def timingABlock(): Unit = {
    // Each call to now advances 10 ms, so any span measured with two reads is 10 ms.
    val ticking = new TimeSourceInterface {
      var time = 0L
      def now(): Long = { time += 10; time }
      def sleep(millis: Long): Unit = ()
    }
    // The clock is read before and after the block (10 and 20), so the recorded time is 10.
    val timed = TimingHelpers.runAndTime("result", ticking)
    assertEquals(ResultWithTime("result", 10L), timed)
    var measured = -1L
    // withTime passes the measured 10 ms to the callback even though the block throws, and the
    // exception still reaches the caller.
    assertThrows(classOf[IllegalStateException], () => TimingHelpers.withTime(measured = _, ticking)(throw new IllegalStateException))
    assertEquals(10L, measured)
    // runAndTimeNanos uses the real clock, so a 5 ms sleep measures at least 5 ms.
    assertTrue(TimingHelpers.runAndTimeNanos(Thread.sleep(5)).duration.getMillis >= 5)
    val sampler = new SamplingTimer(2)
    (1 to 3).foreach(_ => sampler.samplingTimeNanos(()))
    // samplesTaken counts every call, 3 here.
    assertEquals(3L, sampler.samplesTaken)

    var lines = List.empty[String]
    // TimedBlock returns the block's value and logs START, with a session id of 16 upper-case hex
    // digits, and then DONE with the time taken.
    assertEquals(4, TimedBlock("adding", lines :+= _, lines :+= _)(2 + 2))
    assertTrue(lines.head.matches("\\[sessionId=[0-9A-F]{16}\\] START adding"), lines.head)
    assertTrue(lines(1).contains("DONE adding (took: "), lines(1))
    // On failure the FAIL line goes through the first function, which is the only one recording
    // here, and the exception is rethrown.
    assertThrows(classOf[RuntimeException], () => TimedBlock("failing", lines :+= _, _ => ())(throw new RuntimeException("x")))
    assertTrue(lines.last.contains("FAIL failing"))
  }

  @Test def dynamicTimePeriodReadsTerseValues(): Unit = {
    val config = ConfigurationManager.getConfigInstance
    // The period falls back to 1000 ms while the property is unset or cannot be parsed.
    val period = new DynamicTimePeriod("test.period", 1000L)
    val changes = new AtomicInteger
    period.addCallback(new Runnable { def run(): Unit = changes.incrementAndGet() })
    assertEquals(1000L, period.get())
    config.setProperty("test.period", "5m")
    // Short forms are read as periods: 5m is 300,000 ms, 1h30m is 5,400,000 ms, and a plain number
    // such as 1500 is taken as milliseconds.
    assertEquals(300000L, period.get)
    assertEquals(300L, period.toScalaConcurrentDuration.toSeconds)
    config.setProperty("test.period", "1h30m")
    assertEquals(5400000L, period.getDuration.getMillis)
    config.setProperty("test.period", "1500")
    assertEquals(java.time.Duration.ofMillis(1500), period.getTimeDuration)
    config.setProperty("test.period", "soon")
    // "soon" cannot be parsed, so the default 1000 is used again.
    assertEquals(1000L, period.get())
    // The callback ran once for each of the four property changes.
    assertEquals(4, changes.get)
    // 1m30s is 60,000 + 30,000 = 90,000 ms, and null text gives None.
    assertEquals(Some(90000L), TimedBlock.parseTersePeriod("1m30s", 0))
    assertEquals(None, TimedBlock.parseTersePeriod(null, 0))
  }

  @Test def countsEventsPerSecond(): Unit = {
    // A 10,000 ms window at time 100,000 covers 90,000 to 100,000. The increment at 100,000 and
    // the 4 added at 95,500 are inside it, which makes 5, while the 7 at 80,000 falls outside.
    val counter = new IntervalCounter(10000)
    counter.overrideTimeSource(manual(100000))
    counter.increment()
    counter.add(4, 95500)
    counter.add(7, 80000)
    assertEquals(5L, counter.getCountInLastInterval)
    assertEquals(1L, counter.getCountInInterval(new Interval(99000, 101000)))
    // Counts are grouped by whole second, so 95,500 lands in the 95,000 bucket; the out-of-window
    // 80,000 has no bucket.
    assertEquals(Map(100000L -> 1L, 95000L -> 4L), counter.getBucketedCounts().toMap)
    counter.reset()
    assertEquals(0L, counter.getCountInLastInterval)
  }

  @Test def jitterTickerAndManualClock(): Unit = {
    (1 to 50).foreach(_ => assertTrue(math.abs(Jitterer.addJitter(10)(1000) - 1000) < 100))
    assertThrows(classOf[IllegalArgumentException], () => Jitterer.addJitter(0)(1000))
    val zero = TimeSourceGetter.createManualTimeSourceWithTimeStampZero
    assertEquals(0L, zero.now())
    val ticker = new TimeSourceTicker
    zero.advance(7)
    ticker.overrideTimeSource(zero)
    // The time source is set after the advance and read in nanoseconds: 7 ms gives 7,000,000.
    assertEquals(7000000L, ticker.read())
  }

  @Test def rateLimiterFollowsAChangingPeriod(): Unit = {
    var frequency = 1000L
    val clock = manual(0)
    // The limiter sees later changes to frequency, so the var is read again when it checks.
    val limiter = new DynamicFrequencyRateLimiter(frequency)
    limiter.overrideTimeSource(clock)
    var runs = List.empty[Long]
    def tick(at: Long) = { clock.setTime(at); limiter.ifAllowed(runs :+= _) }
    // With a 1000 ms period, 0 runs, 500 and 999 are too soon, 1000 runs because a full period has
    // passed, and 1500 is too soon. The callback receives the current time.
    Seq(0L, 500L, 999L, 1000L, 1500L).foreach(tick)
    assertEquals(List(0L, 1000L), runs)
    frequency = 100
    // With the period now 100 and the last run at 1000, 1550 runs, 1600 is only 50 later and is
    // skipped, 1650 runs, and 1700 is skipped.
    Seq(1550L, 1600L, 1650L, 1700L).foreach(tick)
    assertEquals(List(0L, 1000L, 1550L, 1650L), runs)
  }
}
