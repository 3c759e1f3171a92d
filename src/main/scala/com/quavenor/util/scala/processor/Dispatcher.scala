/*
 * Hands each message to the processor ref's process method and forwards any Some result through
 * that same ref, either on the caller's thread or through a bounded queue that background workers
 * drain. The ref is assigned after construction, so it must be set before the first message
 * reaches process.
 */
package com.quavenor.util.scala.processor

import java.util.concurrent.LinkedBlockingQueue

/**
 * The dispatcher is sort of a queuing mechanism.
 */
trait Dispatcher {
  // late binding...
  var dispatcherProcessorRef: ProcessorRef = null

  def dispatch(message: AnyRef)

  /**
   * Starts a thread that takes the queue's messages forever, processing each and forwarding a
   * Some result.
   */
  protected def startWorker(name: String, queue: LinkedBlockingQueue[AnyRef]) {
    new Thread(name) {
      override def run() {
        while (true) {
          val in = queue.take()
          val out = dispatcherProcessorRef.process(in)
          if (out.isDefined) dispatcherProcessorRef.forward(out.get)
        }
      }
    }.start()
  }
}

class DirectInvocationDispatcher extends Dispatcher {
  def dispatch(in: AnyRef) {
    val out = dispatcherProcessorRef.process(in)
    if (out.isDefined) dispatcherProcessorRef.forward(out.get)
  }
}

trait SingleThreadedLinkedQueueDispatcher extends Dispatcher {
  /**
   * Declared before the startWorker call so that the queue is already initialized when it is
   * passed in; with capacity 50, dispatch blocks once 50 messages are waiting.
   */
  val queue: LinkedBlockingQueue[AnyRef] = new LinkedBlockingQueue[AnyRef](50)

  startWorker("SingleThreadedLinkedQueueDispatcher", queue)

  def dispatch(in: AnyRef) {
    queue.put(in)
  }
}

trait FourThreadsLinkedQueueDispatcher extends Dispatcher {
  val queue: LinkedBlockingQueue[AnyRef] = new LinkedBlockingQueue[AnyRef](50)

  // All four workers take from one shared queue, so messages may be processed concurrently and
  // forwarded out of order.
  for (i <- 0 until 4) {
    startWorker("FourThreadsLinkedQueueDispatcher-%d".format(i), queue)
  }

  def dispatch(in: AnyRef) {
    queue.put(in)
  }
}
