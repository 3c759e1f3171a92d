package com.quavenor.util

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Executors, LinkedBlockingQueue, Semaphore, TimeUnit}
import javax.annotation.concurrent.NotThreadSafe

import com.quavenor.util.log.Logging
import com.quavenor.util.metrics.carbon.CarbonDimensions
import com.quavenor.util.metrics.Instrumented

/**
  * "Batches" input via an accumulator until either the accumulator hits a given size and count or when a given amount
  * of time has passed since the last output. Note that the timer is "lazy" in the sense that it starts only after
  * observing on an empty queue and terminates when an output is generated, even when the output queue is empty.
  *
  * addIn takes two inputs, the record to add and a mut_accumulator, to which the record should be added. It should be
  * as light as possible, as it's invoked very often. addIn returns the number of original events aggregated together
  * in the added record and the size added.
  *
  * @param windowSizeMillis maximum wait time before sending an accumulator.
  * @param maxInCount maximum count of the accumulator.
  * @param inName used in metrics.
  * @param outName used in metrics.
  * @param addIn object performing the addition to the buffer.
  * @param createOut used to create a new output.
  * @param forwardOut callback that is called when the aggregator has an output ready. Note that this may not get called
  *                   from the
  *                   main thread (see dedicatedFlushThread), nor from a thread that is always the same, since it will
  *                   be called
  *                   from the thread where a particular observing operation happened to flush the output upon reaching
  *                   either the window expiration or the limit of the number of keys flushed out.
  * @param maxOutSize maximum size allowed for the out
  * @param withMetrics if true, mark the count and size meters for every added input.
  * @param dedicatedFlushThread if true, always call forwardOut from a dedicated
  *                             flush thread instead of the caller of in() or flush().
  *                             Make sure the queue is bounded to avoid Out of memory error
  * @param queueCapacity the capacity of the bounded blocking queue
  * @tparam In Input type.
  * @tparam Out Aggregate type.
  */
class Aggregator[In, Out >: Null <: AnyRef](val windowSizeMillis: Long,
                                            val maxInCount: Int,
                                            val inName: String,
                                            val outName: String,
                                            val addIn: (In, Out) => CountAndSize,
                                            val createOut: () => Out,
                                            @NotThreadSafe val forwardOut: Out => Unit,
                                            val maxOutSize: Long,
                                            val withMetrics: Boolean = true,
                                            val dedicatedFlushThread: Boolean = false,
                                            val queueCapacity: Int = Int.MaxValue)
  extends Logging with Instrumented {

  // With a dedicated flush thread, full outputs go through a blocking put, so the queue must be
  // bounded to hold back callers instead of growing without limit.
  require(!dedicatedFlushThread || queueCapacity < Int.MaxValue, "cannot have an unbounded queue for" +
    " a dedicated flush thread Aggregator")

  private val running = new AtomicBoolean(true)
  private val lock = new Object
  private val queue = new LinkedBlockingQueue[Out](queueCapacity)
  private val finished = new Semaphore(0)

  private val outInCountMeter = metrics.meter("Aggregator_outInCountMeter",
    CarbonDimensions("outName" -> outName, "inName" -> inName))

  private val outSizeBytesMeter = metrics.meter("Aggregator_outSizeBytesMeter",
    CarbonDimensions("outName" -> outName))

  private val executor = Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory {
    override def newThread(r: Runnable): Thread = {
      val thread = new Thread(r, "Aggregator (%s - %s)".format(inName, outName))
      // Daemon, so this thread never keeps the JVM alive.
      thread.setDaemon(true)
      thread
    }
  })

  executor.execute(new Runnable {
    override def run() {
      debug("outname is " + outName)
      if (outName != "Buffer[DevNull-Buffering]")
      {
        // Keeps draining after stop until the queue is empty, so outputs queued before stop are
        // still forwarded.
        while (running.get() || !queue.isEmpty) {
          try {
            pollQueue()
          } catch {
            case ie: InterruptedException =>
              info(ie, "aggregator flush thread interrupted")

            // Catching everything keeps the loop alive; an output whose forwardOut threw is not
            // retried.
            case t: Throwable =>
              error(t, "error occurred while polling aggregator queue and forwarding output")
          }
        }
      }
      // Released even when the loop is skipped, so stop never waits forever.
      finished.release()
    }
  })

  // For this outName the thread skips the loop, so expired windows are never forwarded and only
  // in() and flush() emit output.
  if (outName == "Buffer[DevNull-Buffering]") {
    debug("outname is Buffer[DevNull-Buffering] calling shutdown")
    executor.shutdownNow()
  }

  private var out: Out = createOut()
  private var currentOutCount = 0
  private var currentOutSize = 0L

  private def pollQueue() {
    var out = queue.poll(windowSizeMillis, TimeUnit.MILLISECONDS)

    if (out == null) {
      lock.synchronized {
        // try again in a critical section to make 100% sure no more elements
        // are there before creating a new output
        out = queue.poll()

        // On window expiry the current accumulator is emitted from this thread; swapOut gives null
        // when nothing was counted.
        if (out == null) {
          out = swapOut
        }
      }
    }

    if (out != null) {
      forwardOut(out)
    }
  }

  // addIn is NOT threadsafe (calls to it must be synchronized)
  def in(in: In) {
    var oldOut: Out = null

    lock.synchronized {
      val countAndSize = addIn(in, out)
      if (withMetrics){
        outInCountMeter.mark(countAndSize.count)
        outSizeBytesMeter.mark(countAndSize.size)
      }
      currentOutCount += countAndSize.count
      currentOutSize += countAndSize.size

      // Either limit triggers a swap. With maxInCount 100, an add bringing the count from 95 to
      // 102 swaps at 102.
      oldOut = if (currentOutCount >= maxInCount) {
        swapOut
      } else if (currentOutSize >= maxOutSize) {
        swapOut
      } else {
        null
      }
    }

    // Forwarded outside the lock so a slow forwardOut or a blocking put does not stall other
    // callers.
    safeForward(oldOut)
  }

  private def safeForward(out: Out) {
    if (out != null) {
      if (dedicatedFlushThread) {
        // Blocks while the queue is full.
        queue.put(out)
      } else {
        forwardOut(out)
      }
    }
  }

  /**
   * Must be called holding lock. Adds that report only size and zero count never make it emit.
   */
  protected def swapOut: Out = {
    if (currentOutCount > 0) {
      val oldOut = out

      // Reset to prepare for the new out
      currentOutCount = 0
      currentOutSize = 0
      out = createOut()

      oldOut
    }
    else {
      null
    }
  }

  def flush {
    val oldOut = lock.synchronized {
      swapOut
    }

    safeForward(oldOut)
  }

  def flushAndStop {
    // Flushing first lets the last accumulator reach the queue before the thread drains and exits.
    flush
    stop
  }

  private[util] def stop {
    // Only the first call shuts down and waits; later calls return at once.
    if (running.compareAndSet(true, false)) {
      executor.shutdownNow()
      finished.acquire()
    }
  }
}

case class CountAndSize(count: Int, size: Long)
