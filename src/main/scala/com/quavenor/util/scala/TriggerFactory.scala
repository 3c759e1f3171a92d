/*
 * Builds a Trigger from the given settings, wrapping the flush function in a Runnable so the
 * Trigger can call it.
 */
package com.quavenor.util.scala

import com.quavenor.util.Trigger

object TriggerFactory {

  def apply(source: String,
            triggerType: String,
            maxCount: Long,
            windowSizeMillis: Long,
            printStatusFrequencyInSeconds: Int,
            flush: () => Unit) =
    new Trigger(source, triggerType, maxCount, windowSizeMillis, printStatusFrequencyInSeconds, new Runnable() {
      def run() {
        flush()
      }
    })
}
