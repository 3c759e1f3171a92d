/*
 * Implicit conversions between millisecond longs, Scala FiniteDuration and java.time.Duration, all
 * passing through whole milliseconds, so finer precision is dropped; mixing in the trait brings
 * them into scope.
 */
package com.quavenor.util.time

import java.time.Duration
import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration
import scala.language.implicitConversions

trait JavaDurationConversions {

  implicit def asJavaDuration(millis: Long): Duration = Duration.ofMillis(millis)

  implicit def asJavaDuration(scalaDuration: FiniteDuration): Duration = Duration.ofMillis(scalaDuration.toMillis)

  implicit def asScalaFiniteDuration(javaDuration: Duration): FiniteDuration =
    FiniteDuration(javaDuration.toMillis, TimeUnit.MILLISECONDS)
}
