/*
 * Wraps a metric id string as a value class; both accessors return it unchanged.
 */
package com.quavenor.util

package object metrics {

  final class MetricIdentifier(val id: String) extends AnyVal {
    def string(): String = id
    override def toString(): String = id
  }
}
