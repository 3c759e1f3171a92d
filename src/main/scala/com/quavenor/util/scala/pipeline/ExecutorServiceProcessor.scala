/*
 * Hands each incoming ref to a ManagedThreadPool's executor, so it is sent on from a pool thread
 * while the caller returns at once; ExecutorServiceProcessor supplies the pool settings as
 * constructor vals.
 */
package com.quavenor.util.scala.pipeline

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.log.Logging

trait ExecutorServiceProcessorTrait[T] extends Processor[T, T] with Logging {

  val queueSize: Int

  val minThreads: Int

  val maxThreads: Int

  val threadKeepAliveMillis: Long

  val name: String

  val threadsAreDaemons: Boolean

  /**
   * This is built while the trait initializes, so the abstract settings must already hold values
   * by then, as constructor parameters do.
   */
  val threadPool = new ManagedThreadPool(
    queueSize, minThreads, maxThreads, threadKeepAliveMillis, name, threadsAreDaemons
  )

  override def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]): Unit = {
    // Only ref is used; in and outs are ignored.
    threadPool.getExecutorService().execute(createRunnable(() => send(ref)))
  }

  def createRunnable(fun: () => Unit): FunRunnable = {
    new FunRunnable(fun)
  }

}

/**
 * Runnable that simply invokes the given function.
 */
class FunRunnable(fun: () => Unit) extends Runnable {
  def run() {
    fun()
  }
}

class ExecutorServiceProcessor[T](val queueSize: Int, val minThreads: Int, val maxThreads: Int, val threadKeepAliveMillis: Long,
                                  val name: String, val threadsAreDaemons: Boolean = false)
  extends ExecutorServiceProcessorTrait[T]
