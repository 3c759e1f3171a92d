package com.quavenor.util.queue

import java.io._
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import java.util.concurrent.locks.ReentrantLock

import com.quavenor.util.Throttler
import com.quavenor.util.io.SumoIOUtils
import com.quavenor.util.log.Logging
import com.quavenor.util.queue.serializer.QueueDataSerializer
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource
import org.apache.commons.io.FileUtils

import scala.annotation.tailrec

object FileBackedDataQueue {

  val DefaultFilesPerDir = 1000

  val DefaultMaxLogGigabytes = 3L
  val DefaultMaxMetricsGigabytes = 1L
}

/**
 * File-backed implementation of a queue. The purpose of this queue is to create
 * a fixed-size disk backed queue which tries to maintain as much data as possible
 * within its allocated size on disk, so this can be effectively used as a buffer.
 *
 * The body of the queue is a directory on disk. Within the directory there
 * are subdirectories, each containing up to N (defaults 1000) files. Files must
 * fit entirely into memory.
 *
 * The filename is a number starting from 0 and incrementing by 1 with each
 * new file added to the queue. The subdirectory names are also numbers,
 * starting from 0 and incrementing by 1 as each subdirectory fills up with
 * its quota of files.
 *
 * Example: byte[]'s are added to a queue with 2 files per directory. The calls
 * to add() and remove() iterate as shown:
 *
 * add(byte[]{0x00}); /queue_dir/0/0 contains {0x00}
 * add(byte[]{0x01}); /queue_dir/0/1 contains {0x01}
 * remove(); /queue_dir/0/0 deleted
 * add(byte[]{0x02}); /queue_dir/1/2 contains {0x02}
 * remove(); /queue_dir/0/1 deleted
 * remove(); /queue_dir/1/2 deleted
 *
 * Properties:
 *   - time order is strictly maintained
 *   - data is never deleted except through remove() calls implied by restrictions below
 *   - if any limitations are reached (i.e. outage on the consumer side causes a large
 *     buildup which fills up the max size), data is deleted from the head of the queue.
 *
 * This queue does not keep an open file handle while waiting for queue operations.
 *
 * A directory called "corrupted" inside the data directory is ignored. Files which
 * error during de-serialization are moved into it, and the error is logged.
 *
 * Because this class implements the LooseBlockingDataQueue interface it does NOT
 * guarantee that data will be successfully enqueued - if a serious error (like disk
 * full) occurs. Callers should treat this queue as "best effort" only.
 *
 * Thread-safe.
 *
 */
class FileBackedDataQueue[T](
  val dataDir: File,
  queueName: String,
  maxBytes: Long,
  filesPerDir: Int = FileBackedDataQueue.DefaultFilesPerDir,
  scheduledExecutorServiceOpt: Option[ScheduledExecutorService] = None
)(implicit serializer: QueueDataSerializer[T])
  extends LooseBlockingDataQueue[T]
  with TimeSource
  with Logging {

  private var head = FileData(0, 0)
  private var tail = FileData(0, 0)

  private val numItems = new AtomicInteger(0)
  private val totalBytes = new AtomicLong(0l)

  private val lock = new ReentrantLock()
  private val notEmpty = lock.newCondition()

  private val logThrottler = new Throttler(java.time.Duration.ofMillis(1000L))

  private val numRemoved = new AtomicInteger(0)

  private val CleanupIntervalMillis = 10.minutesAsMs

  private val cleanupExecutor = scheduledExecutorServiceOpt.getOrElse(
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      override def newThread(runnable: Runnable): Thread = {
        val thread = new Thread(runnable, "FileBackedDataQueue Cleanup")
        // Daemon, so the default cleanup thread does not keep the JVM alive.
        thread.setDaemon(true)
        thread
      }
    })
  )

  init()

  def locked[S](f: => S): S = {
    // All head and tail moves, plus the notEmpty waits, happen under this lock.
    lock.lock()
    try {
      f
    } finally {
      lock.unlock()
    }
  }

  private def init() {
    numItems.set(0)

    dataDir.mkdirs()
    require(dataDir.isDirectory, s"$queueName: data dir ${dataDir.getAbsolutePath} is not a valid directory")

    val start = now
    // Runs before the scan, while head and tail are both (0,0), so every empty item directory is
    // removed.
    cleanupOldDirs()
    scanDataDir()
    cleanupExecutor.scheduleWithFixedDelay(
      new Runnable {
        override def run(): Unit = cleanupOldDirs()
      },
      CleanupIntervalMillis,
      CleanupIntervalMillis,
      TimeUnit.MILLISECONDS
    )
    val initTime = now - start
    info(s"$queueName: initialized queue with $numItems existing files, and $totalBytes total bytes in $initTime ms")
  }

  private def scanDataDir() {
    dataDir.listFiles.sortBy(_.getName).foreach(file => {
      if (isItemDir(file)) {
        scanItemDir(file)
      } else {
        info(s"$queueName: skipping non-item directory ${file.getAbsolutePath} in data directory")
      }
    })
  }

  private def scanItemDir(dir: File): Unit = {
    try {
      val dirId = parseLong(dir.getName)

      dir.listFiles().sortBy(_.getName).foreach {
        case file if file.isFile => scanItemFile(dirId, file)
        case file => info(s"$queueName: skipping non-file ${file.getAbsolutePath} in data directory")
      }
    } catch {
      case e: Exception => error(e, s"$queueName: error processing file-backed queue directory ${dir.getAbsolutePath} during init; skipping")
    }
  }

  private def scanItemFile(dirId: Long, file: File): Unit = {
    try {
      val fileId = parseLong(file.getName)

      val fileData = FileData(dirId, fileId)
      // init the head to the first (sorted) item encountered
      if (head == tail) {
        head = fileData
      }
      // advance the tail. it will ultimately point to the last file + 1 after loop completes
      tail = fileData.getNextFileData()
      numItems.incrementAndGet()
      // Bytes are counted per file so that put can enforce maxBytes across restarts.
      totalBytes.addAndGet(file.length())
    } catch {
      case e: Exception =>
        error(e, s"$queueName: error processing file-backed queue file ${file.getAbsolutePath} during init; skipping")
    }
  }

  private def parseLong(hexString: String) = java.lang.Long.parseLong(hexString, 16)

  private def cleanupOldDirs(): Unit = locked {
    dataDir.listFiles().foreach(dir => {
      if (isItemDir(dir)) {
        try {
          val dirId = parseLong(dir.getName)

          if (dir.list().isEmpty) {
            // Empty directories are removed only when the queue is empty or the directory is below
            // the tail's directory, so the directory being written into is kept. getFile recreates
            // any directory it needs.
            if (head == tail || dirId < tail.dirId) {
              info(s"$queueName: deleting old empty directory ${dir.getAbsolutePath}")
              FileUtils.deleteDirectory(dir)
            }
          }
        } catch {
          case e: Exception =>
            error(e, s"$queueName: error processing file-backed queue directory ${dir.getAbsolutePath} during cleanup; skipping")
        }
      }
    })
  }

  /**
   * The "corrupted" directory is excluded from both the scan and the cleanup.
   */
  private def isItemDir(dir: File): Boolean = dir.isDirectory && dir.getName != "corrupted"

  override def offer(data: T): Boolean = {
    try {
      put(data)
      true
    }
    catch {
      case e: Exception =>
        error(e, s"$queueName: error while offering data to end of queue")
        // Errors are logged and rethrown, so this method returns true or throws.
        throw e
    }
  }

  override def put(data: T): Unit = locked {
    val file = tail.writeFile(data)

    numItems.incrementAndGet()
    totalBytes.addAndGet(file.length())

    // The new file sits at tail, and tail has not advanced yet. Because of that, removeValidFile
    // never reaches the new file, and eviction drops only older files from the head. A new file
    // larger than maxBytes is kept once no older file is left.
    while (totalBytes.get() > maxBytes && head != tail) {
      removeValidFile().foreach(_.ack())
      numRemoved.incrementAndGet()
      logThrottler.throttle {
        warn(s"[Throttled] $queueName: removing oldest file(s) to make room for new file")
      }
    }

    // Tail advances only after a successful write, so a failed write leaves no gap in the
    // sequence.
    tail = tail.getNextFileData()
    notEmpty.signal()
  }

  override def poll(): Option[DataQueueItem[T]] = locked {
    removeValidFile()
  }

  override def poll(timeout: Long): Option[DataQueueItem[T]] = locked {
    var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
    var result: Option[DataQueueItem[T]] = removeValidFile()
    while (result.isEmpty && nanos > 0) {
      // awaitNanos returns the time left, so spurious wakeups keep waiting without extending the
      // timeout.
      nanos = notEmpty.awaitNanos(nanos)
      result = removeValidFile()
    }
    result
  }

  override def take(): DataQueueItem[T] = locked {
    @tailrec
    def take(): DataQueueItem[T] = {
      removeValidFile() match {
        case Some(item) => item
        case None =>
          // await releases the lock while waiting, so producers can put and signal.
          notEmpty.await()
          take()
      }
    }
    take()
  }

  @tailrec
  private def removeValidFile(): Option[DataQueueItem[T]] = {
    if (head != tail) {
      val fileData = remove()
      try {
        // The item constructor deserializes eagerly, so a corrupt file throws here. It is logged,
        // and the next file is tried.
        Option(fileData).map(fd => new FileBackedDataQueueItem(fd))
      } catch {
        case e: Exception => {
          handleCorruptedFile(e, fileData.getFile())
          removeValidFile()
        }
      }
    } else {
      None
    }
  }

  private def remove(): FileData = {
    val fileData = head
    val file = fileData.getFile()
    // Head advances even when the file is missing, so ids skipped during the scan are passed over.
    // numItems drops only for files that exist.
    head = head.getNextFileData()
    if (file.isFile) {
      numItems.decrementAndGet()
    }
    fileData
  }

  private def handleCorruptedFile(e: Exception, file: File): Unit = {
    error(e, s"$queueName: error getting contents of file ${file.getAbsolutePath}; moving it to corrupted")
    // Moved out of the item directories, so its bytes no longer count against maxBytes.
    val corruptedDir = new File(dataDir, "corrupted")
    corruptedDir.mkdirs()
    val fileBytes = file.length()
    if (file.renameTo(new File(corruptedDir, file.getName))) {
      totalBytes.addAndGet(-fileBytes)
    }
  }

  def count(): Int = numItems.get()

  def size(): Long = totalBytes.get()

  def getAndResetRemoved(): Int = numRemoved.getAndSet(0)

  override def toString = s"$queueName FileBackedDataQueue[dataDir=${dataDir.getAbsolutePath}]"

  case class FileData(dirId: Long, fileId: Long, var data: Option[T] = None) {
    def getFile(): File = {
      // Names are 16-digit uppercase hex, so sorting names as strings gives numeric order.
      // parseLong reads them back as base 16.
      val dir = new File(dataDir, "%016X".format(dirId))
      dir.mkdir() // Create the directory if not present
      new File(dir, "%016X".format(fileId))
    }

    def getData(): T = {
      data getOrElse {
        var inputStream: DataInputStream = null
        try {
          inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(FileData.this.getFile())))
          val deser = serializer.deserialize(inputStream)
          // The result is cached, so requeue and repeated reads do not hit the file again.
          data = Some(deser)
        } finally {
          SumoIOUtils.closeQuietly(inputStream)
        }
        data.get
      }
    }

    def getNextFileData(): FileData = {
      val nextFileId = fileId + 1
      // The directory steps up when the new fileId is a multiple of filesPerDir. With filesPerDir
      // = 2, fileId 1 in dir 0 is followed by fileId 2 in dir 1, as in the class example.
      val nextDirId = if (nextFileId % filesPerDir == 0) dirId + 1 else dirId
      FileData(nextDirId, nextFileId)
    }

    def getPrevFileData(): FileData = {
      val prevFileId = fileId - 1
      val prevDirId = if (fileId % filesPerDir == 0) dirId - 1 else dirId
      FileData(prevDirId, prevFileId)
    }

    def writeFile(data: T): File = {
      var fileOutputStream: FileOutputStream = null
      var outputStream: DataOutputStream = null
      val file = getFile()
      try {
        fileOutputStream = new FileOutputStream(file)
        outputStream = new DataOutputStream(new BufferedOutputStream(fileOutputStream))
        serializer.serialize(data, outputStream)
        // Flush pushes the buffered bytes into the file stream before sync forces them to disk.
        outputStream.flush()
        fileOutputStream.getFD.sync()
      } finally {
        SumoIOUtils.closeQuietly(outputStream)
      }
      file
    }
  }

  class FileBackedDataQueueItem(fileData: FileData) extends DataQueueItem[T](fileData.getData()) {
    override def ack(): Unit = {
      val file = fileData.getFile()
      val fileBytes = file.length()
      if (!file.delete()) {
        warn(s"$queueName: unable to delete item file ${fileData.getFile().getAbsolutePath}")
      } else {
        // Bytes are subtracted only when the delete succeeds, so totalBytes keeps counting files
        // that are still on disk.
        totalBytes.addAndGet(-fileBytes)
      }
    }

    // TODO figure out how to rewrite this less awfully
    override def requeue(): Unit = {
      // The data is appended as a new file at the tail before the old file is deleted, so it is
      // never absent from disk.
      offer(fileData.getData())
      ack()
    }
  }

}
