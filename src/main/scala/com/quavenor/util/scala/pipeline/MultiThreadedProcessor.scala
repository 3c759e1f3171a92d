/*
 * Queues each ref in a bounded blocking queue, and a fixed set of daemon workers, started at
 * construction, take refs and send them on.
 */
package com.quavenor.util.scala.pipeline

import java.util.concurrent.LinkedBlockingQueue
import com.quavenor.util.log.Log
import Log._

trait MultiThreadedProcessorTrait[T] extends Processor[T, T] {

  val capacity: Int

  val workerCount: Int

  val name: String

  var queue = new LinkedBlockingQueue[T](capacity)

  /**
   * Worker threads that take queued refs and send them on.
   */
  var workers: Seq[Thread] = Nil

  for (i <- 0 until workerCount) {
    // The thread name is name plus the index as four hex digits, e.g. name "w" and i 10 give
    // "w000A".
    val worker = new Worker("%s%04X".format(name, i))
    info(this, "Creating worker thread: '%s'", worker.getName)
    workers = workers :+ worker
    worker.start()
  }

  override def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]) {
    // This blocks while the queue already holds capacity refs, holding callers back until workers
    // catch up.
    queue.put(ref)
  }

  class Worker(name: String) extends Thread {
    setName(name)
    setDaemon(true)

    override def run() {
      // The outer loop goes back to take after a Throwable is logged, so a failing send never ends
      // the worker.
      while (true) {
        try {
          while (true) {
            val ref = queue.take()
            send(ref)
          }
        } catch {
          case t: Throwable => {
            error(this, t, "Error in worker loop for worker: '%s'", getName)
          }
        }
      }
    }
  }
}

class MultiThreadedProcessor[T](val capacity: Int, val workerCount: Int, val name: String) extends MultiThreadedProcessorTrait[T]
