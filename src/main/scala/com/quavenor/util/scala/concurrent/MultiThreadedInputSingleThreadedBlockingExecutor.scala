package com.quavenor.util.scala.concurrent

import com.quavenor.util.concurrent.ManagedBlockingThreadPool

/**
 * Accepts input from any number of threads and hands each item to the processor on a single
 * worker thread, queueing up to inputQueueSize items.
 */
class MultiThreadedInputSingleThreadedBlockingExecutor[T](inputQueueSize: Int, threadName: String, processor: T => Unit) {

  private val threadpool = new ManagedBlockingThreadPool(inputQueueSize, 1, 1, 1000, threadName, false)
  private val executorService = threadpool.getExecutorService

  /**
   * Returns once the item is handed to the executor. The processor runs later on the worker
   * thread, so its exceptions never reach the caller.
   */
  def <<(input: T) {
    executorService.execute(new Runnable() {
      def run() {
        processor(input)
      }
    })
  }

  /**
   * Stops new input but does not wait for queued items to finish.
   */
  def shutdown() {
    executorService.shutdown()
  }
}
