/*
 * Connects processors into a graph and pushes input values into it. Each processor gets one
 * holder, which is reused if the processor is connected again. Connect joins two holders with a
 * Wire, then recomputes the heads, which are the holders without incoming wires. Fed values go to
 * every head with a null incoming wire.
 */
package com.quavenor.util.scala.pipeline

class Pipeline[In] {

  protected var holdersByProcessor = Map[Processor[_, _], ProcessorHolder[_, _]]()
  protected var processorsByHolder = Map[ProcessorHolder[_, _], Processor[_, _]]()
  protected var holders = Set[ProcessorHolder[_, _]]()

  protected var heads_ = Set[ProcessorHolder[In, _]]()

  /**
   * Each call wraps beta in a new adapter processor that feeds every value into beta, so every
   * call adds a new holder.
   */
  def connect[In, Out](alpha: Processor[In, Out], beta: Pipeline[Out]) {
    connect(
      alpha,
      new Processor[Out, Out] {

        def process(in: Wire[Out], ref: Out, outs: Seq[Wire[Out]]) {
          beta << ref
        }
      }
    )
  }

  def connect[In, Same, Out](alpha: Processor[In, Same], beta: Processor[Same, Out]) {
    synchronized {
      val holderA = add(alpha)
      val holderB = add(beta)

      new Wire[Same](holderA, holderB)

      recomputeHeads
    }
  }

  def feed(ref: In) {
    this << ref
  }

  def <<(ref: In) {
    process(ref)
  }

  protected def process(ref: In): Unit = {
    // Heads are read under the lock but processed outside it, so a running processor does not
    // block connect.
    val h = synchronized {
      heads
    }
    h foreach {
      _.process(null, ref)
    }
  }

  def heads = heads_

  def headCount = heads.size

  def count = holders.size

  protected def add[I, O](processor: Processor[I, O]): ProcessorHolder[I, O] = {
    holdersByProcessor.getOrElse(processor, {
      val holder = new ProcessorHolder(processor)

      holdersByProcessor += processor -> holder
      processorsByHolder += holder -> processor
      holders += holder

      holder
    }).asInstanceOf[ProcessorHolder[I, O]]
  }

  // Heads are the holders without any incoming wires.
  protected def recomputeHeads {
    var candidates = Set[ProcessorHolder[_, _]]()

    for (holder <- holders) {
      if (holder.ins.isEmpty) {
        candidates += holder
      }
    }

    heads_ = candidates.asInstanceOf[Set[ProcessorHolder[In, _]]]
  }

}
