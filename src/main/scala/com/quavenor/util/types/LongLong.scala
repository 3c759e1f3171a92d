package com.quavenor.util.types

/**
 *
 * LongLong(two long values). Two cases are supported: use two longs as the input parameters, or a hex String.
 */
case class LongLong(high: Long, low: Long) extends Ordered[LongLong]{

  if (high < 0 || low < 0) throw new IllegalArgumentException("both of high/low fields should be non-negative." + high + "|" + low)

  override def compare(that: LongLong): Int = {
    val compareResultDown = high.compare(that.high)
    if (compareResultDown != 0) {
      compareResultDown
    } else {
      low.compare(that.low)
    }
  }

  def toHexString = "%016X".format(high)+"%016X".format(low)
  override def toString = high + "|" + low
}

object LongLong {
  /**
   * Parsing is signed, so sixteen digits starting at 8 or above throw NumberFormatException.
   */
  private def parseLong(str: String) = java.lang.Long.valueOf(str, 16).longValue

   def apply(hexString: String): LongLong = {
    // the size of a long is 16 digits. so we need to see if there's a need to parse 'high' parameter
    val high = if (hexString.length > 16) parseLong(hexString.substring(0, hexString.length() - 16)) else 0
    // A 17-digit "1" followed by sixteen zeros gives high=1, low=0.
    val low = parseLong(hexString.substring(math.max(0, hexString.length() - 16)))
    new LongLong(high, low)
  }
}
