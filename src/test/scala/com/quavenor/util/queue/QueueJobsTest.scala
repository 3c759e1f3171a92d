/*
 * Checks queue implementations: in-memory queues bounded by item count or by total byte size, and
 * a ranked list that offers to its queues in order. It also covers transforming and splitting
 * wrappers, a file-backed queue that drops its oldest items past a byte cap and survives a reopen,
 * a persistent queue that spills from memory to disk and restores everything on restart, a
 * multi-threaded consumer, and serializers. Items from take and poll are either acked or requeued;
 * the implicit blobs serializer is what the file-backed queues use.
 */
package com.quavenor.util.queue

import java.io.{DataInputStream, EOFException, File}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.{CompletableFuture, ConcurrentLinkedQueue, TimeUnit}

import com.quavenor.util.io.ByteBufferBackedInputStream
import com.quavenor.util.poll.Poller
import com.quavenor.util.queue.serializer.{BatchSerializer, GenericSerializer, QueueDataSerializer, StringSerializer}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
 * The bounded queue counts each Blob's size as its text length.
 */
case class Blob(text: String) {
  def size: Int = text.length
}

class QueueJobsTest {
  /**
   * Stores a Blob as its text through the string serializer and rebuilds it with Blob.
   */
  private implicit val blobs: QueueDataSerializer[Blob] = QueueDataSerializer.withTypeConversion[String, Blob](new StringSerializer, Blob, _.text)
  private def tempDir(): File = Files.createTempDirectory("queue").toFile
  /**
   * Polls until the queue is empty, acking each item and keeping the order.
   */
  private def drain[T](queue: LooseBlockingDataQueue[T]): List[T] =
    Iterator.continually(queue.poll()).takeWhile(_.isDefined).map { item => item.get.ack(); item.get.data }.toList

  @Test def memoryQueuesAndTheirCombinations(): Unit = {
    // Holds at most two items.
    val counted = new InMemoryLinkedBlockingQueue[String](2, retryOnFailure = true)
    assertTrue(counted.offer("a"))
    counted.put("b")
    assertFalse(counted.offer("c"))
    val item = counted.take()
    // The requeued "a" goes behind "b".
    item.requeue()
    assertEquals(List("b", "a"), counted.drain())
    assertEquals(None, counted.poll(10))

    val bounded = new BoundedDataQueue[Blob](10)
    assertTrue(bounded.offer(Blob("1234")))
    assertTrue(bounded.offer(Blob("123456")))
    // 4 + 6 bytes reaches the cap of 10, so even one more byte is refused.
    assertFalse(bounded.offer(Blob("x")), "past the byte cap")
    assertEquals((10L, 2), (bounded.size, bounded.count))
    assertEquals("1234", bounded.take().data.text)
    // Taking "1234" frees 4 bytes, so "x" now fits.
    assertTrue(bounded.offer(Blob("x")))
    assertEquals(List(Blob("123456"), Blob("x")), bounded.drain())
    assertEquals((0L, 0), (bounded.size, bounded.count))
    assertEquals(None, bounded.poll(10))

    val first = new BoundedDataQueue[Blob](5)
    val second = new InMemoryLinkedBlockingQueue[Blob](1)
    val ranked = new RankedDataQueueList[Blob](List(first, second))
    assertTrue(ranked.offer(Blob("12345")))
    // "12345" fills the first queue's 5 bytes, "6" goes to the second queue, and "7" is refused by
    // both.
    assertTrue(ranked.offer(Blob("6")))
    assertFalse(ranked.offer(Blob("7")))
    assertEquals((1, 1), (first.count, second.count()))
    // Draining follows rank order, so the first queue's item comes first.
    assertEquals(List(Blob("12345"), Blob("6")), drain(ranked))

    val waiting = new RankedDataQueueList[Blob](List(new BoundedDataQueue[Blob](5)))
    waiting.offer(Blob("r"))
    val polled = waiting.poll().get
    // take blocks on another thread because the only item is out on poll.
    val taken = CompletableFuture.supplyAsync(() => waiting.take().data)
    Thread.sleep(100)
    // The requeue wakes the blocked take, which receives the item.
    polled.requeue()
    assertEquals(Blob("r"), taken.get(5, TimeUnit.SECONDS), "a requeue wakes a waiting take")

    val transforming = new TransformingDataQueue[String, Int](new InMemoryLinkedBlockingQueue[String](10), new Transformer[String, Int] {
      // out parses the text to an Int and keeps the original text as metadata; in turns an Int
      // back into text for put.
      def out(item: DataQueueItem[String]): TransformedData[Int] = TransformedData(item.data.toInt, Map("raw" -> item.data))
      def in(s: Int): String = s.toString
    })
    transforming.put(42)
    val transformed = transforming.take()
    assertEquals(42, transformed.data)
    assertEquals("42", transformed.metadata("raw"))

    // Both offer and putBatch split each string at spaces into separate items.
    val splitting = new InMemoryLinkedBlockingQueue[String](10) with SplittingDataQueue[String] {
      protected val splitter = new Splitter[String] { def split(data: String): Seq[String] = data.split(" ").toSeq }
    }
    assertTrue(splitting.offer("a b"))
    splitting.putBatch(Seq("c d"))
    assertEquals(List("a", "b", "c", "d"), splitting.drain())
  }

  @Test def fileQueueDropsTheOldestPastItsCapAndSurvivesARestart(): Unit = {
    val dir = tempDir()
    val queue = new FileBackedDataQueue[Blob](dir, "files", 30, filesPerDir = 2)
    Seq("aaaaaaaaaa", "bbbbbbbbbb", "cccccccccc").foreach(s => queue.put(Blob(s)))
    // Two stored items measure 24 bytes, so a third would pass 30, and the oldest is dropped and
    // counted as removed.
    assertEquals(2, queue.count())
    assertEquals(24L, queue.size())
    assertEquals(1, queue.getAndResetRemoved())

    // Reopening the same directory, even with a larger cap, finds the two items left on disk.
    val reopened = new FileBackedDataQueue[Blob](dir, "files", 100, filesPerDir = 2)
    assertEquals(2, reopened.count())
    val item = reopened.poll().get
    assertEquals("bbbbbbbbbb", item.data.text)
    // The requeued "b" goes behind "c".
    item.requeue()
    assertEquals(List("cccccccccc", "bbbbbbbbbb"), drain(reopened).map(_.text))
    assertEquals(0L, reopened.size())
    assertEquals(None, reopened.poll(10))

    val tiny = new FileBackedDataQueue[Blob](tempDir(), "tiny", 5)
    tiny.put(Blob("aaaaaaaaaa"))
    tiny.put(Blob("bbbbbbbbbb"))
    // Each item alone passes the 5-byte cap; the first is dropped only when the second is put.
    assertEquals(List("bbbbbbbbbb"), drain(tiny).map(_.text), "an item past the cap is kept until the next put")
  }

  @Test def persistentQueueSpillsToDiskAndKeepsEverythingOverARestart(): Unit = {
    val dir = tempDir()
    val produced = new ConcurrentLinkedQueue[String]()
    // With 10-character blobs, three items stay in memory and the fourth goes to the file queue.
    val queue = new PersistentDataQueue[Blob](30, 10000, None, dir, "persistent", blobs)
    queue.start()
    queue.registerListener(new QueueListener[Blob] {
      def batchProduced(message: Blob): Unit = produced.add(message.text)
      def batchConsumed(message: Blob): Unit = ()
    })
    Seq("a", "b", "c", "d").foreach(s => assertTrue(queue.offer(Blob(s * 10))))
    // The listener hears about all four items, including the one that went to disk.
    assertEquals((3, 1), (queue.memoryQueueCount, queue.fileQueueCount))
    assertEquals(4, produced.size)
    // stop moves the memory items to disk, leaving 0 in memory and 4 in files.
    queue.stop()
    assertEquals((0, 4), (queue.memoryQueueCount, queue.fileQueueCount))

    val restarted = new PersistentDataQueue[Blob](30, 10000, None, dir, "persistent", blobs)
    restarted.start()
    assertEquals(4, restarted.count())
    // A new queue on the same directory restores all four; order is not checked, so a set is
    // compared.
    assertEquals(Set("a", "b", "c", "d").map(_ * 10), drain(restarted).map(_.text).toSet)
    restarted.stop()
  }

  @Test def consumerDrainsAQueueOnItsWorkers(): Unit = {
    val queue = new InMemoryLinkedBlockingQueue[Int](100)
    val handled = new ConcurrentLinkedQueue[Int]()
    val consumer = new LooseBlockingDataQueueConsumer[Int]("consumer", queue) {
      // Two workers take from the queue, and handleItem acks each item.
      override protected[this] def numWorkingThreads: Int = 2
      protected[this] def handleItem(item: DataQueueItem[Int]): Unit = { handled.add(item.data); item.ack() }
    }
    consumer.start()
    (1 to 20).foreach(queue.put)
    assertTrue(new Poller(10, 5000).poll(handled.size == 20))
    consumer.stop()
    assertEquals((1 to 20).toSet, handled.asScala.toSet)
    // The consumer can be started again after stop and keeps handling new items.
    consumer.start()
    queue.put(21)
    assertTrue(new Poller(10, 5000).poll(handled.size == 21), "restarted after stop")
    consumer.stop()
    assertEquals("consumer", consumer.name())
  }

  @Test def serializersRoundTrip(): Unit = {
    val strings = new StringSerializer
    val buffer = strings.serializeDirect("hello")
    // Flipped so that reading starts at the beginning of what was written.
    buffer.flip()
    assertEquals("hello", strings.deserializeDirect(buffer))

    val batches = new BatchSerializer[List[String], String] {
      val genericSerializer: GenericSerializer[String] = new GenericSerializer[String] {
        def toByteArray(t: String): Array[Byte] = t.getBytes("UTF-8")
        def fromByteArray(bytes: Array[Byte]): String = new String(bytes, "UTF-8")
      }
      def getListOfObjects(pile: List[String]): List[String] = pile
      def createPile(ss: List[String]): List[String] = ss
    }
    val out = new java.io.ByteArrayOutputStream
    // A 4-byte count, then for each string a 4-byte length plus its bytes: 4 + 6 + 7 = 17.
    assertEquals(4L + (4 + 2) + (4 + 3), batches.serialize(List("ab", "cde"), new java.io.DataOutputStream(out)))
    assertEquals(List("ab", "cde"), batches.deserialize(new DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray))))
    val truncated = new DataInputStream(new java.io.ByteArrayInputStream(out.toByteArray.dropRight(1)))
    // A stream cut short ends in EOFException within five seconds, rather than blocking.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () => assertThrows(classOf[EOFException], () => batches.deserialize(truncated)))

    val in = new ByteBufferBackedInputStream(ByteBuffer.wrap(Array[Byte](1, -1)))
    assertEquals(1, in.read())
    // The byte -1 is read as the unsigned value 255; once the buffer is used up, both read forms
    // return -1.
    assertEquals(255, in.read())
    assertEquals(-1, in.read())
    assertEquals(-1, in.read(new Array[Byte](4), 0, 4))
  }
}
