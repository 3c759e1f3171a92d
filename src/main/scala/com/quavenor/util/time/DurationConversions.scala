/*
 * Implicit conversions between Scala FiniteDuration and Joda Duration, both carried as whole
 * milliseconds, for code that mixes in the trait.
 */
package com.quavenor.util.time

import scala.concurrent.duration.FiniteDuration
import scala.language.implicitConversions

trait DurationConversions {
  implicit def asJodaDuration(scalaDuration: FiniteDuration): org.joda.time.Duration = {
    // toMillis truncates, so 1500 microseconds becomes 1 ms.
    new org.joda.time.Duration(scalaDuration.toMillis)
  }

  implicit def asScalaFiniteDuration(jodaDuration: org.joda.time.Duration): FiniteDuration = {
    FiniteDuration(jodaDuration.getMillis, scala.concurrent.duration.MILLISECONDS)
  }
}
