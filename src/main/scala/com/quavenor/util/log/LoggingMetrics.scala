/*
 * A single shared object that mixes in Instrumented for the logging package.
 */
package com.quavenor.util.log

import com.quavenor.util.metrics.Instrumented

object LoggingMetrics extends Instrumented
