package com.quavenor.util.poll

import com.quavenor.util.time.{RealTimeSource, TimeSource, TimeSourceInterface}

object Poller {
  /**
   * Shared default for new pollers; changing it leaves pollers that already exist on their
   * original source.
   */
  private var _source: TimeSourceInterface = RealTimeSource

  /**
    * Overrides time source. Needed if you need to fast forward time in tests.
    * Only affects pollers created afterwards.
    */
  def overrideTimeSource(source: TimeSourceInterface) = {
    require(source != null, "Null time source is not valid.")
    _source = source
  }

  def apply(pollInterval: Long, timeout: Long): Poller = {
    val poller = new Poller(pollInterval, timeout)
    // The source is set at creation, which is why overrideTimeSource only affects pollers created
    // afterwards.
    poller.overrideTimeSource(_source)

    poller
  }
}

class Poller (pollInterval: Long,
              timeout: Long) extends TimeSource {

  protected var currentSleepTime = pollInterval

  private def getTimeOut(): Long = {
    // A timeout of zero or less means no deadline, so polling stops only on success.
    if (timeout > 0 ) {
      now + timeout
    } else {
      Long.MaxValue
    }
  }

  /**
   * Subtracts the time already spent in this poll iteration from the sleep time.
   */
  private def getSleepTime(pollStartTime: Long): Long =
    // With a 1000 ms interval and a 300 ms call this gives 700. A call longer than the interval
    // makes this negative, and then no sleep happens.
    currentSleepTime - (now - pollStartTime)

  protected def sleepTillNextPollOrTimeOut(currentSleep: Long, timeoutTime: Long) = {
    val timeLeftBeforeTimeout = timeoutTime - now
    // Capping at the time left keeps the final sleep from running past the deadline.
    val sleepTime = currentSleep min timeLeftBeforeTimeout

    if(sleepTime > 0) sleep(sleepTime)
  }

  /**
   * Use this method if you want to update your sleep time. Exponential back-offs for instance
   */
  protected def updateSleepInterval(){}

  protected def setCurrentSleepTime(sleepTime: Long) { currentSleepTime = sleepTime }

  /**
   * Polls until successFnc applied on fnc's return value is true, or until timeout.
   * @return the successful value of fnc, or failVal on timeout
   */
  def genericPoll[O](fnc: => O, successFnc: O => Boolean, failVal: => O): O = {
    val timeoutTime = getTimeOut()

    while (now < timeoutTime) {

      val pollStartTime = now
      val res: O = fnc

      if (successFnc(res)) {
        return res
      }

      sleepTillNextPollOrTimeOut(getSleepTime(pollStartTime), timeoutTime)

      updateSleepInterval()
    }
    
    // Evaluated only on timeout, since failVal is by-name.
    failVal
  }

  /**
    * Polls until input parameter evaluates to true, or until timeout.
    */
  def poll( toBeTrue: => Boolean ): Boolean = {
    genericPoll(toBeTrue, (x: Boolean) => x, false)
  }

  /**
   * Polls until input parameter evaluates to Some[T], or until timeout.
   */
  def poll[T]( toBeNotNone: => Option[T] ): Option[T] = {
    genericPoll(toBeNotNone, (x: Option[T]) => x.isDefined, None)
  }
}
