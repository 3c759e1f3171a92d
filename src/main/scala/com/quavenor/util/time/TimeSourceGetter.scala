/*
 * Builds a ManuallyMovingTimeSource already set to time zero.
 */
package com.quavenor.util.time

object TimeSourceGetter {
  def createManualTimeSourceWithTimeStampZero = {
    val manualTimeSource = new ManuallyMovingTimeSource
    manualTimeSource.setTime(0)
    manualTimeSource

  }

}
