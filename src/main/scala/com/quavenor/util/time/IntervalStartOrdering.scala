/*
 * Supplies a single shared IntervalOrdering instance for Joda-Time Interval values.
 */
package com.quavenor.util.time

import org.joda.time.Interval

object IntervalStartOrdering extends IntervalOrdering[Interval]
