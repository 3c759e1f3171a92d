/*
 * Checks the dataflow pipeline: processors joined by wires, transformers, collecting and
 * discarding processors, an aggregator that flushes by count, size or time window, buffering
 * processors and pilers, and a processor that hands items to a managed thread pool. The
 * constructor installs an in-memory module configuration factory, which is process-wide, before
 * any component is built. eventually keeps polling for results that arrive on other threads.
 */
package com.quavenor.util.pipeline

import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.util.configuration.{InMemoryModuleConfigurationFactory, ModuleConfigurationHolder}
import com.quavenor.util.management.ManagementUtil
import com.quavenor.util.poll.Poller
import com.quavenor.util.{Aggregator, CountAndSize}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

class PipelineJobsTest {
  // Runs for each new test instance, before the components read the module configuration.
  ModuleConfigurationHolder.setFactory(new InMemoryModuleConfigurationFactory)

  /**
   * Fails unless the condition holds before the poller gives up.
   */
  private def eventually(condition: => Boolean) = assertTrue(new Poller(10, 5000).poll(condition))

  @Test def dataflowThroughProcessors(): Unit = {
    val pipeline = new Pipeline[Int]
    val collecting = new CollectingProcessor[Int]
    val last = new CollectingProcessor[String]
    // The first connect makes the transformer the head; it adds 1 and passes the result to the
    // collector.
    pipeline.connect(Transformer((_: Wire[Int], x: Int) => x + 1).processor, collecting)
    // The collector forwards each item to a processor that turns it into "n" followed by the
    // number.
    pipeline.connect(collecting, new Processor[Int, String] {
      def process(in: Wire[Int], ref: Int, outs: Seq[Wire[String]]): Unit = send(outs, "n" + ref)
    })
    val downstream = new Pipeline[String]
    downstream.connect(new DevNull[String], last)
    downstream.connect(last, new DevNull[String])
    // << and feed both push into the head: 1 becomes 2, and 2 becomes 3.
    pipeline << 1
    pipeline.feed(2)
    assertEquals(List(2, 3), collecting.collected)
    // There is one head and three processors in total.
    assertEquals((1, 3), (pipeline.headCount, pipeline.count))
    collecting.clearCollected()
    assertEquals(Nil, collecting.collected)

    val lonely = new Processor[Int, Int] with ConnectedProcessor[Int, Int] {
      def process(in: Wire[Int], ref: Int, outs: Seq[Wire[Int]]): Unit = send(ref)
    }
    // A ConnectedProcessor with no connections throws IllegalStateException from both process and
    // send.
    assertThrows(classOf[IllegalStateException], () => lonely.process(null, 1, Nil))
    assertThrows(classOf[IllegalStateException], () => lonely.send(Nil, 1))
    pipeline.stop()
    // After stop the pipeline holds no processors.
    assertEquals(0, pipeline.count)
  }

  @Test def aggregatorFlushesByCountSizeAndWindow(): Unit = {
    val outs = new ConcurrentLinkedQueue[List[String]]()
    // Each added string counts as one message whose size is its length; a flush hands the buffer's
    // contents to outs.
    def aggregator(count: Int, size: Long, window: Long) = new Aggregator[String, mutable.ListBuffer[String]](window, count, "in", "out",
      (s, buffer) => { buffer += s; CountAndSize(1, s.length) }, () => mutable.ListBuffer(), b => outs.add(b.toList), size)
    val byCount = aggregator(2, 1000, 60000)
    // The count limit of 2 flushes "a" and "b", and "c" waits in a new buffer.
    Seq("a", "b", "c").foreach(byCount.in)
    assertEquals(List(List("a", "b")), outs.asScala.toList)
    // flushAndStop emits the partial batch ["c"].
    byCount.flushAndStop
    assertEquals(List(List("a", "b"), List("c")), outs.asScala.toList)

    outs.clear()
    val bySize = aggregator(100, 5, 60000)
    Seq("abc", "de", "f").foreach(bySize.in)
    // "abc" plus "de" is 5 characters, which reaches the size limit and flushes; "f" waits.
    assertEquals(List(List("abc", "de")), outs.asScala.toList)
    bySize.flushAndStop

    outs.clear()
    val byWindow = aggregator(100, 1000, 50)
    byWindow.in("late")
    // With a 50 ms window, a lone item is flushed by time alone.
    eventually(outs.asScala.toList == List(List("late")))
    byWindow.flushAndStop
  }

  @Test def bufferingProcessorsAndPilers(): Unit = {
    val batches = new ConcurrentLinkedQueue[List[Int]]()
    // The limits are 2 items, 1000 size and a 60000 ms window.
    val buffering = new BufferingProcessor[Int, Int](2, 1000, 60000, "buffer", "ints") {
      def processBuffer(buffer: mutable.Buffer[Int]): Unit = batches.add(buffer.toList)
    }
    (1 to 3).foreach(buffering.process(null, _, Nil))
    assertEquals(List(List(1, 2)), batches.asScala.toList)
    // stop flushes the remaining [3].
    buffering.stop
    assertEquals(List(List(1, 2), List(3)), batches.asScala.toList)

    val piles = new CollectingProcessor[mutable.ListBuffer[String]]
    val piler = new GenericPiler[String, mutable.ListBuffer[String]] {
      def windowSizeMillis = 60000L
      def maxMessageCount = 3
      def maxMessagesSize = 100L
      def inName = "lines"
      def outName = "piles"
      def createPile() = mutable.ListBuffer[String]()
      def addIn(incoming: String, pile: mutable.ListBuffer[String]) = { pile += incoming; CountAndSize(1, incoming.length) }
    }
    val pipeline = new Pipeline[String]
    pipeline.connect(piler, piles)
    // The third line reaches maxMessageCount, so a pile of three goes to the collector and "d"
    // starts a new pile.
    Seq("a", "b", "c", "d").foreach(pipeline << _)
    assertEquals(List(List("a", "b", "c")), piles.collected.map(_.toList))
    // flush emits the partial pile even though no limit was reached.
    piler.flush()
    assertEquals(List(List("a", "b", "c"), List("d")), piles.collected.map(_.toList))
    piler.stop
  }

  @Test def executorServiceProcessorHandsOffOnItsPool(): Unit = {
    val collecting = new CollectingProcessor[Int]
    // The name "esp" is also used as the pool's MBean name.
    val async = new ExecutorServiceProcessor[Int](10, 1, 2, 1000, "esp", 1000)
    val pipeline = new Pipeline[Int]
    pipeline.connect(async, collecting)
    (1 to 5).foreach(pipeline << _)
    eventually(collecting.collected.size == 5)
    assertTrue(ManagementUtil.isRegistered("com.quavenor:type=ManagedThreadPool,name=esp"))
    pipeline.stop()
    // Stopping the pipeline shuts down the processor's executor.
    assertTrue(async.threadPool.getExecutorService.isShutdown)
    // A second processor with the same name can still be created and stopped.
    new ExecutorServiceProcessor[Int](10, 1, 2, 1000, "esp", 1000).stop()
  }
}
