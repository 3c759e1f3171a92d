package com.quavenor.util.scala.processor

/**
 * Processor built on first principles:
 * <li> Data on input
 * <li> Data on output
 */
object Processor {
  def inOut(f: (AnyRef => Option[AnyRef])) = new InOutProcessor(f)

  def inOnly(f: (AnyRef => Unit)) = new InOnlyProcessor(f)

  /**
   * Passes each input on unchanged.
   */
  def unit = new InOutProcessor(o => Some(o))

  def devnull = new InOnlyProcessor(in => ())
}

trait Processor {
  var processorRef: ProcessorRef = null

  def started: Unit = {}

  def process(in: AnyRef): Option[AnyRef]

  def forward(out: AnyRef) {
    // eventually ref might be null because ProcessorRef was not yet initialized
    if (processorRef != null) processorRef.forward(out)
  }

  def stopped: Unit = {}
}

class InOutProcessor(f: AnyRef => Option[AnyRef]) extends Processor {
  def process(in: AnyRef): Option[AnyRef] = f(in)
}

class InOnlyProcessor(f: AnyRef => Unit) extends Processor {
  def process(in: AnyRef): Option[AnyRef] = {
    f(in)
    // Always None, so nothing is forwarded past an in-only processor such as devnull.
    None
  }
}
