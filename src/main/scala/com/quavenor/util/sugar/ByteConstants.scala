/*
 * Int counts as binary byte sizes in Long, e.g. 2.megabyte is 2097152.
 */
package com.quavenor.util.sugar

object ByteConstants {
  implicit class IntByteConstants(val amount: Int) extends AnyVal {
    def megabyte: Long = amount * 1024L * 1024L
    def gigabyte: Long = amount * 1024L * 1024L * 1024L
  }
}
