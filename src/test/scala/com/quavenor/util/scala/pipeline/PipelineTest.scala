/*
 * Tests the typed dataflow package. Pipelines connect processors, Wires carry values between them,
 * and a Transformer wraps a function as a processor. Values fed with << or feed pass through plain
 * transformers on the caller's thread, so results are checked at once. Buffering processors
 * collect values into batches by count or time window. ExecutorServiceProcessor and
 * MultiThreadedProcessor pass values on from their own threads, so those checks poll.
 */
package com.quavenor.util.scala.pipeline

import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.util.scala.poll.Poller
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.Buffer

class PipelineTest {
  /**
   * Records every value it receives and sends nothing on, so it ends a chain.
   */
  private class Collector[T] extends Processor[T, T] {
    val seen = new ConcurrentLinkedQueue[T]()
    def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]): Unit = seen.add(ref)
  }

  /**
   * Polls the condition every 10 ms for up to 5 s.
   */
  private def eventually(condition: => Boolean) = assertTrue(new Poller(10, 5000).poll(condition))

  @Test def typedDataflowThroughWiresAndPipelines(): Unit = {
    val doubled = new Collector[Int]
    val pipeline = new Pipeline[Int]
    val double = Transformer((_: Wire[Int], x: Int) => x * 2).processor
    pipeline.connect(double, doubled)
    pipeline << 3
    pipeline.feed(4)
    // The transformer ran on the caller's thread for both 3 and 4, so the doubled values are
    // already there.
    assertEquals(List(6, 8), doubled.seen.asScala.toList)
    assertEquals(1, pipeline.headCount)
    assertEquals(2, pipeline.count)

    val downstream = new Pipeline[String]
    val strings = new Collector[String]
    // DevNull passes nothing on, so strings receives "n1" once, through the identity transformer
    // only.
    downstream.connect(new DevNull[String], strings)
    downstream.connect(Transformer((_: Wire[String], s: String) => s).processor, strings)
    val upstream = new Pipeline[Int]
    // A Pipeline can itself be the target of connect, so this Int pipeline feeds the String
    // pipeline through a conversion from Int to String.
    upstream.connect(Transformer((_: Wire[Int], x: Int) => "n" + x).processor, downstream)
    upstream << 1
    assertEquals(List("n1"), strings.seen.asScala.toList)

    // The function receives the incoming wire, the value, the outgoing wires and a send function,
    // and here sends x + 1 to every output.
    val holder = ProcessorHolder[Int, Int]((_: Wire[Int], x: Int, outs: Seq[Wire[Int]], send: (Seq[Wire[Int]], Int) => Unit) => send(outs, x + 1))
    val plusOne = new Collector[Int]
    // Creating the Wire is enough to link holder to plusOne, as the assertion after process shows.
    new Wire[Int](holder, ProcessorHolder(plusOne))
    holder.process(null, 1)
    assertEquals(List(2), plusOne.seen.asScala.toList)
  }

  @Test def bufferingProcessorsBatchByCountAndWindow(): Unit = {
    val batches = new ConcurrentLinkedQueue[List[Int]]()
    // A count of 2 and a 60000 ms window: 1 and 2 form a batch at once, and 3 waits for the manual
    // flush below.
    val buffering = new BufferingProcessor[Int, Int](2, 60000, "buffer", "ints") {
      def processBuffer(buffer: Buffer[Int]): Unit = batches.add(buffer.toList)
    }
    (1 to 3).foreach(buffering.process(null, _, Nil))
    assertEquals(List(List(1, 2)), batches.asScala.toList)
    buffering.aggregator.flush
    assertEquals(List(List(1, 2), List(3)), batches.asScala.toList)

    val forwarded = new Collector[Int]
    val pipeline = new Pipeline[Int]
    // The count limit of 100 is not reached, so the 50 ms window releases 7 and 8, forwarded one
    // value at a time in their original order.
    pipeline.connect(new SingleForwardBufferingProcessor[Int](100, 50, "single", "ints"), forwarded)
    pipeline << 7
    pipeline << 8
    eventually(forwarded.seen.size == 2)
    assertEquals(List(7, 8), forwarded.seen.asScala.toList)
  }

  @Test def asynchronousProcessorsHandOnFromTheirThreads(): Unit = {
    val viaPool = new Collector[Int]
    val pool = new ExecutorServiceProcessor[Int](10, 1, 2, 1000, "esp")
    val pipeline = new Pipeline[Int]
    pipeline.connect(pool, viaPool)
    (1 to 5).foreach(pipeline << _)
    eventually(viaPool.seen.size == 5)

    val viaWorkers = new Collector[Int]
    // Two worker threads may handle values out of order, so only the set of values is compared.
    val workers = new MultiThreadedProcessor[Int](10, 2, "worker")
    val second = new Pipeline[Int]
    second.connect(workers, viaWorkers)
    (1 to 5).foreach(second << _)
    eventually(viaWorkers.seen.size == 5)
    assertEquals((1 to 5).toSet, viaWorkers.seen.asScala.toSet)
    assertEquals(2, workers.workers.size)
  }
}
