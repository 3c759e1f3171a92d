/*
 * Wraps a Long version counter that steps by one, and defines -1 as undefined and 0 as initial.
 */
package com.quavenor.util.types

case class Version(version: Long) extends AnyVal {
  /**
   * Steps down from 0 give -1, the UndefinedVersion value.
   */
  def inc = Version(version + 1)
  def dec = Version(version - 1)
}

object DefaultValues {
  val UndefinedVersion = Version(-1)
  val InitialVersion   = Version(0)

  val UndefinedObjectId = ObjectId(-1)
  val UndefinedUserId   = UserId(-1)
}
