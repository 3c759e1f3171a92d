package com.quavenor.util.scala.pipeline

import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.scala.Aggregator
import scala.collection.mutable.{ListBuffer, Buffer}

/**
 * A processor that buffers the incoming messages (with a specified buffer size and buffer window)
 * and processes the entire buffered collection every time the buffer size / window is exceeded.
 *
 * @param bufferSize maximum size of the buffer required to trigger pipe delivery
 * @param windowSize maximum window size of the buffer (in milliseconds) required to trigger pipe delivery
 * @param name name of the pipe
 * @param inputName name of the pipe inputs
 * @param threadPool if not `null`, use the specified thread pool to process the buffer. Otherwise, processing will be
 *                   done on the thread this auto-pipe uses to deliver messages.
 * @tparam In input type
 * @tparam Out output type
 */
abstract class BufferingProcessor[In, Out](bufferSize: Int, windowSize: Long, name: String, inputName: String,
                                           var threadPool: ManagedThreadPool = null)
  extends Processor[In, Out] {

  /**
   * The aggregator is built during construction, so the functions passed to it must not need
   * subclass fields. Note that windowSize comes before bufferSize here.
   */
  val aggregator = new Aggregator[In, Buffer[In]](windowSize, bufferSize, inputName, "Buffer[%s]".format(name),
    addIn, createBuffer, forward);

  def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]]) = {
    // The outs argument is ignored. Results can only leave through processBuffer, for example by
    // calling send.
    aggregator.in(ref)
  }

  def processBuffer(buffer: Buffer[In])

  private def createBuffer(): ListBuffer[In] = ListBuffer[In]();

  private def addIn(ref: In, buffer: Buffer[In]): Int = {
    buffer.append(ref)

    // Every appended message is reported to the aggregator as size 1.
    1
  }

  private def forward(buffer: Buffer[In]): Unit = {
    if (threadPool == null) {
      processBuffer(buffer)
    }
    else {
      // With a pool, processBuffer runs on another thread and the caller does not wait for it.
      // threadPool is a var read on each flush, so changing it affects later flushes only.
      threadPool.getExecutorService.execute(new Runnable() {
        def run() = processBuffer(buffer)
      })
    }
  }
}
