package com.quavenor.util.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import com.quavenor.util.SumoUncaughtExceptionHandler
import com.quavenor.util.log.Logging

/**
 * ThreadFactory to create named threads (to help with debugging) with a given daemon status.
 *
 * @param threadNamePrefix thread name prefix. Each thread created will be identified by this name, suffixed with a
 *                         sequence number
 * @param threadsAreDaemons whether or not threads in this pool should be marked as daemons
 * @param uncaughtExceptionHandler The uncaught exception handler
 *                                 ([[SumoUncaughtExceptionHandler]] by default)
 */
class NamedThreadFactory(threadNamePrefix: String, threadsAreDaemons: Boolean, uncaughtExceptionHandler: Thread.UncaughtExceptionHandler = new SumoUncaughtExceptionHandler) extends ThreadFactory with Logging {
  private val count = new AtomicInteger

  def newThread(r: Runnable): Thread = {
    // The counter starts at 0, so the first thread is "prefix-1". Numbering is per factory and
    // stays unique under concurrent calls.
    val threadNumber = count.incrementAndGet()
    val threadName = threadNamePrefix + "-" + threadNumber

    debug(s"Creating new thread: '$threadName'")
    val thread = new Thread(r, threadName)
    thread.setDaemon(threadsAreDaemons)
    // Every thread from this factory shares the same handler instance. The default handler is
    // created once per factory.
    thread.setUncaughtExceptionHandler(uncaughtExceptionHandler)
    thread
  }
}

object NamedThreadFactory {
  /**
   * Both factories use the default SumoUncaughtExceptionHandler.
   */
  def ofDaemonThreads(threadNamePrefix: String): NamedThreadFactory = new NamedThreadFactory(threadNamePrefix, true)

  def ofNonDaemonThreads(threadNamePrefix: String): NamedThreadFactory = new NamedThreadFactory(threadNamePrefix, false)
}
