package com.quavenor.util.queue

import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.time.TimeConstants._

/**
 * To make full use of multi-cores, a thread pool is allocated to read from the queue, several
 * queue readers shares the same underlying learner, a more complicated consumer/producer might
 * require a pipeline structure which should be investigated further.
 *
 * Make sure the client to use the threadpool in a thread safe way if pooledObject refers to a
 * pool of objects, otherwise there might be race condition on state change.
 *
 * This is a wrapper more than extension to the @return LooseBlockingDataQueue
 *
 * TODO: There is duplicate wrapper code for queue reader and sink, need some future work
 * to tease out common function to reduce the boilerplate code when needed.
 */
abstract class LooseBlockingDataQueueConsumer[T](name: String, queue: LooseBlockingDataQueue[T]) extends Logging {
  private[this] val running = new AtomicBoolean(false)

  protected[this] def handleItem(queueItem: DataQueueItem[T])

  protected[this] def numWorkingThreads: Int = LooseBlockingDataQueueConsumer.numberOfCores()

  protected[this] def pollTimeout = 50.milliseconds

  protected[this] def terminationWaitingTime = 10.secondsAsMs

  protected[this] def useDaemonThreads = true

  protected[this] def threadFactory = new NamedThreadFactory(name, useDaemonThreads)

  def name(): String = name

  /**
   * this internal thread pool is not exposed to the client, therefore, we keep its access restricted
   */
  protected[this] var workerThreadPool: ExecutorService = _

  def start() {
    // compareAndSet ensures that repeated start calls submit the workers only once.
    if (running.compareAndSet(false, true)) {
      info(s"Starting $name reader")
      // stop shuts the pool down, so each start makes a new one.
      workerThreadPool = Executors.newFixedThreadPool(numWorkingThreads, threadFactory)
      for (i <- 1 to numWorkingThreads) {
        workerThreadPool.submit(new QueueWorker())
      }
      workerThreadPool.submit(new ThreadFixer())
    }
  }

  def stop() {
    if (!running.compareAndSet(true, false)) {
      return
    }
    // Workers leave their loop once running is false, within about one pollTimeout (50 ms) unless
    // an item is mid-handling. The wait gives up after terminationWaitingTime, 10 s by default.
    workerThreadPool.shutdown()
    workerThreadPool.awaitTermination(terminationWaitingTime, TimeUnit.MILLISECONDS)
  }

  private[this] class QueueWorker extends Runnable {
    override def run() {
      while (running.get()) {
        try {
          queue.poll(pollTimeout).foreach(handleItem)
        } catch {
          // Catching here keeps one bad item from ending the worker's loop. An Error still ends
          // it, and ThreadFixer then adds a replacement.
          case e: Exception => error(e, s"Uncaught error while processing queue item")
        }
      }
    }
  }

  /**
   * simple logic to replace dead threads and handle pool resizing
   */
  private[this] class ThreadFixer extends Runnable {
    /**
     * Queued behind the workers in a fixed pool, so it only runs once a worker's thread frees up.
     * It then adds one worker and queues itself again to wait for the next free thread.
     */
    def run() {
      if (!running.get()) {
        return
      }
      try {
        warn("Either a worker died or thread pool was increased, adding a new worker")
        workerThreadPool.submit(new QueueWorker)
        workerThreadPool.submit(new ThreadFixer)
      } catch {
        case e: Exception => error(e, "Could not recover failed worker")
      }
    }
  }
}

object LooseBlockingDataQueueConsumer {
  // This is not bulletproof as different machines might have different number of cores
  def numberOfCores(): Int = Runtime.getRuntime.availableProcessors
}
