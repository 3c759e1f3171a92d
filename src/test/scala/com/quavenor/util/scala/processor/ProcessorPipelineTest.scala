/*
 * Tests the processor package. Pipeline(...) chains the listed processors, and >> sends a message
 * into the chain. By default the whole chain runs on the caller's thread, so results can be
 * checked right away. Mixing in SingleThreadedLinkedQueueDispatcher or
 * FourThreadsLinkedQueueDispatcher hands messages to queue threads instead. It also checks that
 * the started and stopped hooks run, and that an unstarted pipeline rejects messages.
 */
package com.quavenor.util.scala.processor

import java.util.concurrent.ConcurrentLinkedQueue

import com.quavenor.util.scala.lifecycle.LifecycleException
import com.quavenor.util.scala.poll.Poller
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ProcessorPipelineTest {
  /**
   * An inOnly processor that adds each message to the given queue and produces no output.
   */
  private def collector(into: ConcurrentLinkedQueue[AnyRef]) = Processor.inOnly(into.add(_))

  @Test def directDispatchRunsTheGraphOnTheCaller(): Unit = {
    val out = new ConcurrentLinkedQueue[AnyRef]()
    // Messages pass through unit, then the processor that appends "!", then the collector, in list
    // order.
    val pipeline = Pipeline(List(Processor.unit, Processor.inOut(in => Some(in.toString + "!")), collector(out)))
    pipeline >> "a"
    assertEquals(List("a!"), out.asScala.toList)
    val unstarted = new Pipeline()
    unstarted.connect(Processor.unit, Processor.devnull)
    // A pipeline built with new and connect has not been started, so sending into it throws
    // LifecycleException, while the Pipeline(...) form accepts messages at once.
    assertThrows(classOf[LifecycleException], () => unstarted >> "x")
    Pipeline(collector(out)) >> "single"
    assertEquals(List("a!", "single"), out.asScala.toList)
    var hooks = List.empty[String]
    val hooked = new InOutProcessor(in => Some(in)) {
      override def started: Unit = hooks :+= "started"
      override def stopped: Unit = hooks :+= "stopped"
    }
    // Building the pipeline runs the started hook; stopping processorRef runs the stopped hook.
    Pipeline(hooked)
    hooked.processorRef.stop()
    assertEquals(List("started", "stopped"), hooks)
  }

  @Test def queueDispatchersHandOnEveryMessage(): Unit = {
    val single = new ConcurrentLinkedQueue[AnyRef]()
    val pipeline = Pipeline(List(new InOutProcessor(in => Some(in)) with SingleThreadedLinkedQueueDispatcher, collector(single)))
    (1 to 100).foreach(i => pipeline >> Int.box(i))
    assertTrue(new Poller(10, 5000).poll(single.size == 100))
    // One queue thread keeps the order in which the messages were sent.
    assertEquals((1 to 100).toList, single.asScala.toList.map(_.asInstanceOf[Integer].intValue))

    val four = new ConcurrentLinkedQueue[AnyRef]()
    val parallel = Pipeline(List(new InOutProcessor(in => Some(in)) with FourThreadsLinkedQueueDispatcher, collector(four)))
    (1 to 100).foreach(i => parallel >> Int.box(i))
    assertTrue(new Poller(10, 5000).poll(four.size == 100))
    // With four queue threads the order can change, so only the set of values is compared.
    assertEquals((1 to 100).toSet, four.asScala.map(_.asInstanceOf[Integer].intValue).toSet)
  }
}
