package com.quavenor.util.types

import java.math.BigInteger

import com.quavenor.util.Util

/**
  * The id of a tenant.
  *
  * Actually, it is a long underneath it.
  */
case class CustomerId(id: Long) extends AnyVal {
  override def toString(): String = Util.formatHex(id)

  def hexString: String = Util.formatHex(id)
}

object CustomerId {
  implicit val ordering: Ordering[CustomerId] = Ordering.by(x => x.id)

  def apply(hex: String): CustomerId = {
    // Up to 16 hex digits fit in 64 bits, so "ffffffffffffffff" becomes -1. Non-hex input throws
    // NumberFormatException.
    require(hex.length <= 16)
    CustomerId(new BigInteger(hex, 16).longValue())
  }

  def create(): CustomerId = CustomerId(Util.createId())
}
