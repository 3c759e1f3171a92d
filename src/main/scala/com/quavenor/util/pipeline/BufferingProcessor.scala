/*
 * Batches incoming items through an Aggregator and passes each buffer it releases to the
 * subclass's processBuffer. That call runs on the thread pool when one is set, otherwise on the
 * releasing thread. The process method ignores wires and only feeds the aggregator.
 */
package com.quavenor.util.pipeline

import com.quavenor.util.{Aggregator, CountAndSize}
import com.quavenor.util.concurrent.ManagedThreadPool

import scala.collection.mutable

abstract class BufferingProcessor[In, Out](val bufferCount: Int,
                                           val bufferSize: Int,
                                           val windowSize: Long,
                                           override val name: String,
                                           val inputName: String,
                                           var threadPool: ManagedThreadPool = null,
                                           val withMetrics: Boolean = true,
                                           val sizeFunction: In => Long = (in: In) => 1L,
                                           dedicatedFlushThread: Boolean = false,
                                           queueCapacity: Int = Int.MaxValue)
  extends Processor[In, Out] {

  private val aggregator = new Aggregator[In, mutable.Buffer[In]](
    windowSize,
    bufferCount,
    inputName,
    "Buffer[%s]".format(name),
    addIn,
    () => createBuffer(),
    forward,
    bufferSize,
    withMetrics,
    dedicatedFlushThread,
    queueCapacity = queueCapacity
  )

  def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]]) {
    aggregator.in(ref)
  }

  def processBuffer(buffer: mutable.Buffer[In])

  private def createBuffer() = {
    // Each call returns a new buffer, so a handed-off buffer is not shared with the next one.
    mutable.ListBuffer[In]()
  }

  private def addIn(ref: In, buffer: mutable.Buffer[In]) = {
    buffer.append(ref)
    // Each item counts as one, and sizeFunction defaults to 1L, so by default size equals count.
    CountAndSize(1, sizeFunction(ref))
  }

  private[util] def forward(buffer: mutable.Buffer[In]) {
    // Because threadPool is a var checked on each call, a pool assigned later applies to later
    // buffers.
    if (threadPool != null) {
      threadPool.getExecutorService.execute(
        new Runnable() {
          def run() {
            processBuffer(buffer)
          }
        })
    } else {
      processBuffer(buffer)
    }
  }

  override def stop {
    // Flushing first lets pending items reach processBuffer before the parent stop runs.
    aggregator.flushAndStop
    super.stop
  }
}
