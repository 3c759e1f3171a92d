/*
 * Combines a bounded in-memory queue and a file-backed queue into one ranked list, memory queue
 * first, and tells registered listeners each time a batch goes in or comes out. start must run
 * before any queue call, because it builds both tiers. stop moves whatever is still in memory to
 * disk, cancels the periodic usage log and shuts the executor down only if this class created it.
 * Listener callbacks run on the caller's thread while holding the listeners lock.
 */
package com.quavenor.util.queue

import java.io.File
import java.util.concurrent.{ScheduledExecutorService, ScheduledFuture, ThreadFactory, Executors, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.log.Logging
import com.quavenor.util.queue.serializer.QueueDataSerializer
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.sugar.ByteConstants._

trait QueueListener[T] {
  def batchProduced(message: T)
  def batchConsumed(message: T)
}

class PersistentDataQueue[T <: HasSize](maxMemorySize: Int,
                                        maxBytesOnDisk: Long,
                                        scheduledExecutorServiceOpt: Option[ScheduledExecutorService],
                                        cacheDirectory: File,
                                        queueName: String,
                                        serializer: QueueDataSerializer[T])
  extends LooseBlockingDataQueue[T] with Logging {

  val MemoryQueueSizeThreshold = .75
  val MemoryQueueCountThreshold = 20

  /**
   * Delay between usage log entries: ten minutes, in milliseconds.
   */
  val InfoLogFreqMillis = 10.minutesAsMs

  /**
   * Makes start and stop act once per transition, so a second start or stop is a no-op.
   */
  private val running = new AtomicBoolean(false)

  private var queueList: RankedDataQueueList[T] = _
  private var memoryQueue: BoundedDataQueue[T] = _
  private var fileQueue: FileBackedDataQueue[T] = _
  private var usageLogging: ScheduledFuture[_] = _

  private val listeners = scala.collection.mutable.Buffer[QueueListener[T]]()

  /**
   * Uses the supplied scheduler when given; otherwise creates a single daemon thread, so the
   * logger never keeps the JVM alive.
   */
  private val executor = scheduledExecutorServiceOpt.getOrElse {
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      override def newThread(runnable: Runnable): Thread = {
        val thread = new Thread(runnable, "CollectorDataQueue Info Logger")
        thread.setDaemon(true)
        thread
      }
    })
  }
  
  def start() = {
    if (running.compareAndSet(false, true)) {
      memoryQueue = new BoundedDataQueue[T](maxMemorySize)
      fileQueue = new FileBackedDataQueue(
        cacheDirectory, 
        queueName, 
        maxBytesOnDisk, 
        scheduledExecutorServiceOpt = scheduledExecutorServiceOpt)(serializer)
      queueList = new RankedDataQueueList(List(memoryQueue, fileQueue))

      // Initial delay 0 logs usage at once; each later run starts InfoLogFreqMillis after the
      // previous one finished.
      usageLogging = executor.scheduleWithFixedDelay(new Runnable {
        override def run() {
          def megabytes(bytes: Long) = 1.0 * bytes / 1.megabyte

          def gigabytes(bytes: Long) = 1.0 * bytes / 1.gigabyte

          info(f"in-memory $queueName%s usage: ${megabytes(memoryQueue.size)}%2.2f / " +
            f"${megabytes(memoryQueue.maxSize)}%2.2f MB (${memoryQueue.count}%s items)")

          info(f"file $queueName%s usage: ${gigabytes(fileBackedSize())}%2.2f / " +
            f"${gigabytes(maxBytesOnDisk)}%2.2f GB (${fileQueue.count()}%s items), " +
            s"removed ${fileQueue.getAndResetRemoved()} previous items on disk")
        }
      }, 0, InfoLogFreqMillis, TimeUnit.MILLISECONDS)
    }

  }
  
  def stop() = {
    if (running.compareAndSet(true, false)) {
      // Pending in-memory batches go to disk before the queues are left idle; no batchProduced is
      // sent, since they were already announced when first queued.
      memoryQueue.drain().foreach { message => fileQueue.put(message) }
      usageLogging.cancel(false)
      if (scheduledExecutorServiceOpt.isEmpty) {
        executor.shutdownNow()
      }
    }
  }

  /**
   * Listeners hear of a batch only if the ranked list accepted it.
   */
  override def offer(message: T): Boolean = {
    val result = queueList.offer(message)
    if (result) listeners.synchronized {
      listeners.foreach { listener =>
        listener.batchProduced(message)
      }
    }
    result
  }

  /**
   * Notifies after put returns, so listeners only see batches that were actually queued.
   */
  override def put(message: T) = {
    queueList.put(message)
    listeners.synchronized {
      listeners.foreach { listener =>
        listener.batchProduced(message)
      }
    }
  }

  override def poll(): Option[DataQueueItem[T]] = {
    val result = queueList.poll()
    result.foreach(handleRemoval(_))
    result
  }

  override def poll(timeout: Long): Option[DataQueueItem[T]] = {
    val result = queueList.poll(timeout)
    result.foreach(handleRemoval(_))
    result
  }

  override def take(): DataQueueItem[T] = {
    val item = queueList.take()
    handleRemoval(item)
    item
  }

  /**
   * Listeners get the unwrapped payload, not the DataQueueItem.
   */
  private def handleRemoval(item: DataQueueItem[T]) = listeners.synchronized {
    listeners.foreach { listener =>
      listener.batchConsumed(item.data)
    }
  }

  def registerListener(listener: QueueListener[T]): Unit = listeners.synchronized {
    listeners += listener
  }

  /**
    * @return Current number of batches in memory.
    */
  def memoryQueueCount = memoryQueue.count

  /**
    * @return Current number of batches in the file system storage.
    */
  def fileQueueCount = fileQueue.count()

  /**
    * @return The total number of batches, on disk and in memory.
    */
  def count() = memoryQueueCount + fileQueueCount

  /**
   * Byte usage of the disk tier, which the usage log compares with maxBytesOnDisk.
   */
  def fileBackedSize(): Long = fileQueue.size()

}
