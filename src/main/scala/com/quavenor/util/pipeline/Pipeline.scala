/*
 * Builds a graph of processors, each wrapped once in a holder and joined by wires through connect.
 * After each connect, the heads are recomputed as the holders with no incoming wires. Feeding a
 * value hands it to every head with a null incoming wire, without taking the pipeline lock.
 */
package com.quavenor.util.pipeline

import com.quavenor.util.log.Logging

class Pipeline[In]() extends Logging {
  protected var holdersByProcessor = Map[Processor[_, _], ProcessorHolder[_, _]]()
  protected var processorsByHolder = Map[ProcessorHolder[_, _], Processor[_, _]]()
  protected var holders = Set[ProcessorHolder[_, _]]()
  /**
   * Volatile so that feeding threads, which hold no lock, see the set that connect or stop
   * replaces.
   */
  @volatile protected var heads_ = Set[ProcessorHolder[In, _]]()

  def connect[I, O](alpha: Processor[I, O], beta: Pipeline[O]): Unit = {
    // Bridges into another pipeline: each value that reaches this step is fed to beta, and outs
    // are ignored.
    val forwardingProcessor = new Processor[O, O] {
      def process(in: Wire[O], ref: O, outs: Seq[Wire[O]]) {
        beta << ref
      }
    }

    connect(alpha, forwardingProcessor)
  }

  def connect[I, Same, O](alpha: Processor[I, Same], beta: Processor[Same, O]): Unit = synchronized {
    val alphaHolder: ProcessorHolder[I, Same] = add(alpha)
    val betaHolder: ProcessorHolder[Same, O] = add(beta)
    new Wire(alphaHolder, betaHolder)

    recomputeHeads
  }

  def feed(ref: In): Unit = {
    this << ref
  }

  def <<(ref: In) {
    process(ref)
  }

  def stop() = synchronized {
    holders.foreach { h =>
      debug("Stopping pipeline step " + h.processor.name)
      h.processor.stop
    }

    holdersByProcessor = Map()
    processorsByHolder = Map()
    holders = Set()
    heads_ = Set()
  }

  protected def process(ref: In) {
    heads.foreach(p => p.process(null, ref))
  }

  def heads: Set[ProcessorHolder[In, _]] = heads_

  def headCount: Int = heads.size

  def count: Int = holders.size

  protected def add[I, O](processor: Processor[I, O]): ProcessorHolder[I, O] = {
    // Looks up an existing holder first, so a processor connected twice keeps a single holder and
    // its wires.
    holdersByProcessor.getOrElse(processor, {
      val holder = new ProcessorHolder[I, O](processor)
      holdersByProcessor += (processor -> holder)
      processorsByHolder += (holder -> processor)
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
