/*
 * Long-backed id printed through Util.formatHex and parsed back from a hex string.
 */
package com.quavenor.util.types

import com.quavenor.util.Util
import java.math.BigInteger

final case class ObjectId(id: Long) extends AnyVal {
  override def toString: String = {
    Util.formatHex(id)
  }
}

object ObjectId {
  def apply(hex: String): ObjectId = {
    require (hex.length <= 16)
    // longValue keeps the low 64 bits, so "ffffffffffffffff" becomes -1.
    ObjectId(new BigInteger(hex, 16).longValue())
  }
}
