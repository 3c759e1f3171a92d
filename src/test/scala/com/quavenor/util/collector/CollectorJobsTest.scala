/*
 * Tests collector-side value types and helpers: parsing, printing and ordering of collector and
 * JRE versions, installer lists per version, media types from OS data, path validation for local
 * and remote sources, LoggerSet reduction, timestamp and regex validators, ComparablePosition, and
 * TimeoutHelper's retry on timeout. Each test builds its inputs inline and shares no state with
 * the others.
 */
package com.quavenor.util.collector

import java.util.concurrent.TimeoutException

import com.quavenor.util.collector.input.ComparablePosition
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CollectorJobsTest {
  @Test def versions(): Unit = {
    val version = CollectorVersion("19.200-15")
    assertEquals("19.200-15", version.toString)
    // The padded form gives major, minor and build 5, 5 and 10 digits, so that the text sorts in
    // version order, and it parses back to an equal value.
    assertEquals("00019.00200-0000000015", version.toPaddedString)
    assertEquals(version, CollectorVersion.fromPaddedString(version.toPaddedString))
    // A SNAPSHOT build sorts below a numbered build with the same major and minor. An empty string
    // gives Unknown, while any other non-numeric build or version is rejected.
    assertTrue(CollectorVersion("19.200-SNAPSHOT") < version)
    assertTrue(CollectorVersion("19.200-SNAPSHOT").isSnapshot)
    assertEquals(CollectorVersion.Unknown, CollectorVersion(""))
    assertThrows(classOf[IllegalArgumentException], () => CollectorVersion("19.200-x"))
    assertThrows(classOf[IllegalArgumentException], () => CollectorVersion("nineteen"))
    // 19.200-15 still gets the list that includes Linux 32-bit installers, while 20.1-1 gets the
    // current list. "sensor-1.2.3" yields version 1.2 with build "3", and a string without that
    // form gives None.
    assertEquals(InstallerType.installersTillLinux32Support, InstallerType.getInstallersForCollectorVersion(version))
    assertEquals(InstallerType.currentInstallers, InstallerType.getInstallersForCollectorVersion(CollectorVersion("20.1-1")))
    assertEquals(Some(CollectorVersion(1, 2, "3")), InstallerType.getCollectorVersionFromSensorVersion("sensor-1.2.3"))
    assertEquals(None, InstallerType.getCollectorVersionFromSensorVersion("none"))

    // An underscore build such as "1.8.0_292" becomes the fourth field and prints back with the
    // underscore, while longer dotted forms keep their dots. Version 1.8 sorts below 11, and
    // "21-ea" drops its suffix to become 21.0.0.
    assertEquals(JREVersion(1, 8, 0, 292), JREVersion("1.8.0_292"))
    assertEquals("1.8.0_292", JREVersion("1.8.0_292").toString)
    assertEquals("11.0.12.7.1", JREVersion("11.0.12.7.1").toString)
    assertTrue(JREVersion("1.8.0_292") < JREVersion("11.0.1"))
    assertThrows(classOf[IllegalArgumentException], () => JREVersion("eleven"))
    assertEquals(JREVersion(21, 0, 0), JREVersion("21-ea"))
    assertEquals(MediaType.Linuxaarch64, MediaType.fromOSInformation("Linux", "aarch64", "5"))
    assertEquals(MediaType.Win64, MediaType.fromOSInformation("Windows 10", "amd64", "10"))
    assertEquals(MediaType.Linux64, MediaType.fromName("linux64"))
  }

  @Test def pathsLoggersAndValidators(): Unit = {
    WildcardPathValidator.validatePathExpression("/var/log/**/*.log")
    WildcardPathValidator.validatePathExpression("C:\\logs\\*.log")
    WildcardPathValidator.validatePathExpression("C:/logs/**/a.log")
    WildcardPathValidator.validatePathExpression("**", isBlacklist = true)
    // These are rejected: an empty path, a relative path, a trailing slash, a triple star, two **
    // segments, ** glued to a name, and an escaped star. Passing bad as the message names the path
    // that failed. A lone ** is accepted only for a blacklist.
    Seq("", "relative/*.log", "/var/log/", "/var/***", "/a/**/b/**/c", "/var/log**", "/var/\\*.log").foreach { bad =>
      assertThrows(classOf[IllegalArgumentException], () => WildcardPathValidator.validatePathExpression(bad), bad)
    }
    RemotePathValidator.validatePathExpression("/var/log/a.log")
    // The remote validator takes a plain absolute path but no wildcard.
    assertThrows(classOf[IllegalArgumentException], () => RemotePathValidator.validatePathExpression("/var/*.log"))

    // Names are split on commas and trimmed, and a logger under a listed parent is dropped, so
    // "com.a.b" goes because of "com.a". Adding "com" then replaces "com.a".
    assertEquals(Set("com.a", "org"), LoggerSet("com.a, com.a.b,org").loggers)
    assertEquals(Set("com"), (LoggerSet("com.a") + "com").loggers)
    assertTrue(LoggerSet.empty.loggers.isEmpty)

    assertTrue(StringValidators.isValidTimestamp("epoch"))
    assertTrue(StringValidators.isValidTimestamp("yyyy-MM-dd"))
    // "epoch" and date patterns pass, but "qq" is not a valid pattern letter.
    assertFalse(StringValidators.isValidTimestamp("yyyy-qq"))
    assertTrue(StringValidators.validateRegex("a(b)").isSuccess)
    // An unbalanced group gives InvalidRegex, and "ab", which has no group, gives
    // MismatchingGroupCount when Some(true) is passed.
    assertEquals(StringValidators.InvalidRegex, StringValidators.validateRegex("a(b"))
    assertEquals(StringValidators.MismatchingGroupCount, StringValidators.validateRegex("ab", Some(true)))

    val position = new ComparablePosition {
      override def getPositionToSave: String = "42"
    }
    position.initSavedPosition()
    // initSavedPosition sets both the saved and the last sent position from getPositionToSave.
    assertEquals(("42", "42"), (position.savedPosition, position.lastSentPosition))
    // Positions compare as numbers, so "100" beats "9", which a plain string comparison would not
    // do. Two nulls give null.
    assertEquals("100", position.maxPosition("9", "100"))
    assertNull(position.maxPosition(null, null))
  }

  @Test def timeoutsAreRetried(): Unit = {
    val helper = new TimeoutHelper {
      var attempts = 0
      // The first attempt sleeps past the 50 ms limit and times out, and the retry returns 2 at
      // once.
      def slowThenFast: Int = withTimeoutRetry(initialTimeout = 50) { attempts += 1; if (attempts < 2) Thread.sleep(1000); attempts }
      def alwaysSlow = tryWithTimeoutRetry(initialTimeout = 10, maxAttempts = 2)(Thread.sleep(1000))
      def failing = tryWithTimeoutRetry(initialTimeout = 1000)(throw new IllegalStateException("no retry"))
    }
    assertEquals(2, helper.slowThenFast)
    // Both attempts of alwaysSlow outlast their limits, so the result is a Failure holding a
    // TimeoutException.
    assertTrue(helper.alwaysSlow.failed.get.isInstanceOf[TimeoutException], helper.alwaysSlow.toString)
    helper.attempts = 0
    // An exception that is not a timeout is not retried, and it arrives as the cause of the
    // failure the limiter returns.
    assertTrue(helper.failing.failed.get.getCause.isInstanceOf[IllegalStateException], "the limiter wraps what the block throws")
    // The backoff doubles the timeout, so 5000 becomes 10000.
    assertEquals(10000L, TimeoutHelper.doubleTimeoutBackoff(5000))
  }
}
