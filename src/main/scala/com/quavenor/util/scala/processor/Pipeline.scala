/*
 * Builds and starts a Pipeline from processors connected in list order, wrapping each processor in
 * one ProcessorRef and sending input to every head, meaning each ref that no ref lists among its
 * nexts. A lone processor is paired with a devnull sink, and an empty list fails on head.
 */
package com.quavenor.util.scala.processor

object Pipeline {

  def apply(processors: List[Processor]): Pipeline = {
    if (processors.length == 1) {
      Pipeline(processors.head)
    } else {
      val pipeline = new Pipeline()
      connect(pipeline, processors.head, processors.tail)
      pipeline.!!
    }
  }

  /**
   * Links each processor to its successor by recursion, so t must be non-empty; for A, B, C this
   * calls connect(A, B) and then connect(B, C).
   */
  def connect(pipeline: Pipeline, h: Processor, t: List[Processor]) {
    pipeline.connect(h, t.head)
    if (!t.tail.isEmpty) {
      connect(pipeline, t.head, t.tail)
    }
  }

  def apply(processor: Processor): Pipeline = {
    val pipeline = new Pipeline()
    pipeline.connect(processor, Processor.devnull)
    pipeline.!!
  }
}

class Pipeline {

  protected var refsByProcessor = Map[Processor, ProcessorRef]()
  protected var processorsByRef = Map[ProcessorRef, Processor]()
  protected var heads = Set[ProcessorRef]()

  def connect(a: Processor, b: Processor) = {
    add(a) -> add(b)
    recomputeHeads
  }

  def `!!` = start

  def start = {
    refsByProcessor.foreach(_._2.start())
    this
  }

  def >> (in: AnyRef) = invoke(in)

  def invoke(in: AnyRef) = {
    heads.foreach(_.invoke(in))
  }

  protected def add(processor: Processor): ProcessorRef = {
    refsByProcessor.getOrElse(processor, {
      // A processor that is itself a Dispatcher dispatches its own messages, while any other
      // processor gets a DirectInvocationDispatcher that runs on the caller's thread.
      val result = new ProcessorRef(processor, if (processor.isInstanceOf[Dispatcher]) {
        processor.asInstanceOf[Dispatcher]
      } else {
        new DirectInvocationDispatcher
      })
      refsByProcessor += (processor -> result)
      processorsByRef += (result -> processor)
      result
    })
  }

  // O(n^2), but it doesn't matter
  protected def recomputeHeads {
    var candidates = processorsByRef.keySet
    candidates.foreach(_.nexts.foreach(next => candidates -= next))
    heads = Set[ProcessorRef]()
    candidates.foreach(heads += _)
  }
}
