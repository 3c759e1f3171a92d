/*
 * Wraps a user id as an unboxed Long, shown as hex through Util.formatHex and parsed back from hex
 * text.
 */
package com.quavenor.util.types

import com.quavenor.util.Util
import java.math.BigInteger

final case class UserId(id: Long) extends AnyVal {
  override def toString: String = {
    Util.formatHex(id)
  }
}

object UserId {
  /**
   * apply("ffffffffffffffff") parses to -1, so it equals UndefinedUserId.
   */
  val UndefinedUserId = UserId(-1L)

  def apply(hex: String): UserId = {
    require (hex.length <= 16)
    // Sixteen hex digits fill 64 bits; longValue keeps them as two's complement, so values above
    // Long.MaxValue come out negative.
    UserId(new BigInteger(hex, 16).longValue())
  }

  def create(): UserId = UserId(Util.createId())
}
