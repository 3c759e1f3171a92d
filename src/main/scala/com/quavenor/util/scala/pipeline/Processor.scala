package com.quavenor.util.scala.pipeline

import collection.mutable.ListBuffer

/**
 * A wrapper for a processor, allowing for processor inputs and outputs.
 *
 * @tparam In input type
 * @tparam Out output type
 */
class ProcessorHolder[In, Out](val processor: Processor[In, Out]) {
  type InType = processor.InType
  type OutType = processor.OutType

  // Constructing a holder sets this back-reference. Without it, Processor.send silently drops
  // messages and Processor.outs throws NullPointerException.
  processor.holder = this

  // Wires that process incoming messages
  var ins: Seq[Wire[In]] = new ListBuffer[Wire[In]]

  // Wires that the processor may send resulting messages to; this is same as the
  // processor's `outs`.
  var outs: Seq[Wire[Out]] = new ListBuffer[Wire[Out]]

  /** Add a new incoming wire */
  def addIn(wire: Wire[In]) {
    // The sequence is replaced by an appended copy, not mutated in place.
    ins = ins :+ wire
  }

  /** Add an outgoing wire */
  def addOut(wire: Wire[Out]) {
    outs = outs :+ wire
  }

  /** Deliver the specified message (and wire identifier) to the processor */
  def process(in: Wire[In], ref: In) = processor.process(in, ref, outs)
}

object ProcessorHolder {
  /**
   * Automatically create a ProcessorHolder for the given Processor
   */
  def apply[In, Out](pc: Processor[In, Out]): ProcessorHolder[In, Out] = {
    new ProcessorHolder(pc)
  }

  /**
   * Slightly more functional way of creating a processor. Pass a closure instead of a
   * processor instance.
   */
  def apply[In, Out](fun: (Wire[In], In, Seq[Wire[Out]], (Seq[Wire[Out]], Out) => Unit) => Unit): ProcessorHolder[In, Out] = {
    apply(new Processor[In, Out] {
      // The closure receives the processor's own send(outs, ref) so it can emit results.
      def process(in: Wire[InType], ref: InType, outs: Seq[Wire[OutType]]) = fun(in, ref, outs, send)
    })
  }
}

/**
 * A processor that transforms messages. Pass a closure that does all instead of creating
 * a Processor.
 */
object Transformer {
  /**
   * A processor that transforms messages. Pass a closure that does all instead of creating
   * a Processor.
   *
   * @param fun the transformation function that receives an input, and outputs a result
   * @tparam In input type
   * @tparam Out output type
   * @return a new ProcessorHolder, wrapped transformer closure
   */
  def apply[In, Out](fun: ((Wire[In], In) => Out)) = {
    ProcessorHolder(new Processor[In, Out] {
      def process(in: Wire[InType], x: InType, outs: Seq[Wire[OutType]]) = {
        send(outs, fun(in, x))
      }
    })
  }
}

/**
 * A wire between two processors.
 *
 * @tparam T type of messages passed along the wire
 */
class Wire[T](in : ProcessorHolder[_, T], out: ProcessorHolder[T, _]) {
  // Constructing a wire registers it on both holders. Building the same connection twice delivers
  // every message twice.
  in.addOut(this)
  out.addIn(this)

  /**
   * Delivery is a direct, synchronous call into the downstream processor on the sender's thread.
   */
  def send(ref: T) = out.process(this, ref)
}

/**
 * Interface representing simple asynchronous event processors. Processors are wired
 * as a pipeline / data flow-like processing structure.
 *
 * @tparam In input type
 * @tparam Out output type
 */
trait Processor[In, Out] {
  type InType = In
  type OutType = Out

  /**
   * This stays null until a ProcessorHolder wraps the processor.
   */
  var holder: ProcessorHolder[In, Out] = null

  /**
   * Handle a single incoming message
   */
  def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]])

  /**
   * Store the ProcessorHolder that holds this processor, for easy access to out wires.
   */
  def processorHolder_=(ph: ProcessorHolder[In, Out]) = {
    holder = ph
  }

  /** The wires declaring that this processor may send messages to. */
  def outs: Seq[Wire[Out]] = holder.outs

  /** Send a message to all wires */
  def send(ref: Out) {
    // Without a holder, messages are discarded rather than failing.
    if (holder != null) holder.outs.foreach(_.send(ref))
  }

  /** Simplified message sending API */
  def send(outs: Seq[Wire[Out]], ref: Out) = outs.foreach(_.send(ref))

  /** Stops this processor */
  def stop {}
}

class DevNull[T] extends Processor[T, T] {
  /**
   * Every message is dropped and nothing is sent onward.
   */
  def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]) = {}
}
