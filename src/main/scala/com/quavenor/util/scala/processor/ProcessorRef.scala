/*
 * Wraps a Processor and a Dispatcher, pointing both back at this ref on construction, so input
 * sent with ! or invoke is dispatched and results can be forwarded to refs chained with ->. Only
 * invoke checks for the Started state.
 */
package com.quavenor.util.scala.processor

import com.quavenor.util.scala.lifecycle.{Lifecycle, Started}

class ProcessorRef(processor: Processor, dispatcher: Dispatcher) extends Lifecycle {
  processor.processorRef = this
  dispatcher.dispatcherProcessorRef = this

  var nexts: List[ProcessorRef] = Nil

  def invoke(in: AnyRef) {
    requireState(Started)
    dispatcher.dispatch(in)
  }

  def process(in: AnyRef): Option[AnyRef] = processor.process(in)

  override protected def started { processor.started }

  override protected def stopped { processor.stopped }

  def ->(next: ProcessorRef): ProcessorRef = {
    // Prepends, so forward reaches the most recently added ref first; returning next lets a -> b
    // -> c chain a to b to c.
    nexts = next :: nexts
    next
  }

  def forward(out: AnyRef): Unit = {
    nexts.foreach(_ ! out)
  }

  def !(in: AnyRef) {
    dispatch(in)
  }

  def dispatch(in: AnyRef) {
    dispatcher.dispatch(in)
  }
}
