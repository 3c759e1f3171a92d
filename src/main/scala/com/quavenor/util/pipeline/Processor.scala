package com.quavenor.util.pipeline

class ProcessorHolder[In, Out](val processor: Processor[In, Out]) {
  // Wrapping a processor always overwrites its holder, so a processor placed in a second holder
  // sends through the newest one only.
  processor.holder = this

  type InType = processor.InType
  type OutType = processor.OutType

  var ins: Seq[Wire[In]] = Nil
  var outs: Seq[Wire[Out]] = Nil

  def addIn(wire: Wire[In]) {
    ins = ins :+ wire
  }

  def addOut(wire: Wire[Out]) {
    outs = outs :+ wire
  }

  def process(in: Wire[In], ref: In) {
    processor.process(in, ref, outs)
  }
}

object ProcessorHolder {
  def apply[In, Out](pc: Processor[In, Out]): ProcessorHolder[In, Out] =
    new ProcessorHolder[In, Out](pc)

  /**
   * The function gets send so it can transmit to a chosen subset of outputs.
   */
  def apply[In, Out](fun: (Wire[In], In, Seq[Wire[Out]], (Seq[Wire[Out]], Out) => Unit) => Unit): ProcessorHolder[In, Out] =
    apply(new Processor[In, Out] {
      override def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]]) {
        fun(in, ref, outs, send)
      }
    })
}

/**
  * Connection between two processor holders. Registers itself as an output of
  * the first and as an input of the second.
  */
class Wire[T](in: ProcessorHolder[_, T], out: ProcessorHolder[T, _]) {
  // Creating a wire is what connects it, and connection order is the order in which send reaches
  // outputs.
  in.addOut(this)
  out.addIn(this)

  /**
   * Delivery is a direct call into the next processor on the caller's thread, so a whole chain
   * runs depth-first, and a wire cycle recurses without bound.
   */
  def send(ref: T) {
    out.process(this, ref)
  }
}

/**
  * 1 -> 1 pipeline component. Inherit from it to create your own. You only need
  * to override method process.
  *
  * @tparam In type of input reference
  * @tparam Out type of output reference
  */
trait Processor[In, Out] {
  /**
    * Input parameter type.
    */
  type InType = In

  /**
    * Output parameter type.
    */
  type OutType = Out

  /**
    * Called if message was received.
    *
    * @param in   input wire
    * @param ref  received reference
    * @param outs sequence of output wires
    */
  def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]])

  /**
    * Reference to wrapper of this object.
    */
  var holder: ProcessorHolder[In, Out] = _

  /**
    * @return name of this object's class
    */
  def name: String = getClass.getSimpleName

  def processorHolder_=(ph: ProcessorHolder[In, Out]) {
    holder = ph
  }

  /**
    * Sequence of outputs.
    */
  def outs: Seq[Wire[Out]] = holder.outs

  /**
    * Send message to all connected outputs.
    *
    * @param ref reference to send
    */
  def send(ref: Out) {
    // A send before the processor is wrapped in a holder is silently dropped.
    if (holder != null) {
      holder.outs.foreach(wire => wire.send(ref))
    }
  }

  /**
    * Send message to a subset of connected outputs.
    *
    * @param outs then connected output wires we want to transmit to
    * @param ref  reference to send
    */
  def send(outs: Seq[Wire[Out]], ref: Out) {
    outs.foreach(wire => wire.send(ref))
  }

  /**
    * Closes this processor. Does nothing by default.
    */
  def stop {
  }
}

object Transformer {
  def apply[In, Out](fun: (Wire[In], In) => Out) =
    ProcessorHolder(new Processor[In, Out] {
      def process(in: Wire[In], ref: In, outs: Seq[Wire[Out]]) {
        send(outs, fun(in, ref))
      }
    })
}

/**
 * Drops every message, so nothing downstream runs.
 */
class DevNull[T] extends Processor[T, T] {
  def process(in: Wire[T], ref: T, outs: Seq[Wire[T]]) {
  }
}
