package com.quavenor.util.collector.input

/**
  * Provides an ability to compare positions (Checkpoint files), so that they can be
  * maintained in monotonically increasing order.
  */
trait ComparablePosition {

  @volatile protected var _savedPosition: String = null

  /**
    * This is the position in the file that is used for normal persistence checkpointing.
    */
  def savedPosition: String = _savedPosition

  @volatile protected var _lastSentPosition: String = null

  /**
    * Checkpoint position of last message that was successfully sent.
    */
  def lastSentPosition: String = _lastSentPosition

  def getPositionToSave: String = null

  /**
   * Both positions start from the same value, so lastSentPosition begins at the persisted
   * checkpoint.
   */
  def initSavedPosition(): Unit = {
    _savedPosition = getPositionToSave
    _lastSentPosition = _savedPosition
  }

  /**
   * Both arguments must be null, or both must be numeric strings. They are compared as Long, so
   * "10" beats "9", unlike string order.
   */
  def maxPosition(position1: String, position2: String): String = {
    if (position1 == null) {
      assert(position2 == null)
      return null
    }
    assert(position2 != null)
    if (position1.toLong >= position2.toLong) position1 else position2
  }
}
