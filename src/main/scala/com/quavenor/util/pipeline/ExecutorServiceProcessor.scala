/*
 * Passes each incoming value through unchanged, but on a thread pool: process queues a task whose
 * worker calls send with that value, so callers never wait for delivery. stop shuts the shared
 * pool down.
 */
package com.quavenor.util.pipeline

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.log.Logging

trait ExecutorServiceProcessorTrait[T] extends Processor[T, T] with Logging {

  val queueSize: Int
  val minThreads: Int
  val maxThreads: Int
  val threadKeepAliveMillis: Long
  override def name: String
  val threadsAreDaemons: Boolean
  val shutdownWaitTimeMillis: Long

  /**
   * Created while the trait initializes, reading the settings above, which the class below
   * supplies as constructor parameters before that runs.
   */
  val threadPool: ManagedThreadPool =
    new ManagedThreadPool(queueSize,
      minThreads,
      maxThreads,
      threadKeepAliveMillis,
      name,
      threadsAreDaemons)

  /**
   * The in and outs arguments are unused; ref alone is captured and sent.
   */
  override def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]): Unit = {
    threadPool.getExecutorService.execute(createRunnable(() => {
      send(ref)
    }))
  }

  def createRunnable(fun: () => Unit): FunRunnable = new FunRunnable(fun)

  override def stop(): Unit = {
    threadPool.shutdown(shutdownWaitTimeMillis)
  }
}

class ExecutorServiceProcessor[T](val queueSize: Int,
                                  val minThreads: Int,
                                  val maxThreads: Int,
                                  val threadKeepAliveMillis: Long,
                                  override val name: String,
                                  val shutdownWaitTimeMillis: Long,
                                  val threadsAreDaemons: Boolean = false)
  extends ExecutorServiceProcessorTrait[T]

class FunRunnable(fun: () => Unit) extends Runnable {
  def run(): Unit = fun()
}
