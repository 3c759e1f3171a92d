package com.quavenor.util.pipeline

/**
  * Interface for all processors that supposed to be connected to other processor so they can
  * send messages out.
  *
  * @tparam In  the type this process can receive
  * @tparam Out the type this process can send to outs
  */
trait ConnectedProcessor[In, Out] extends Processor[In, Out] {

  /**
   * Throws IllegalStateException when there is no holder or no outputs, before the base send runs.
   */
  override def send(ref: Out): Unit = {
    if (holder == null || holder.outs.isEmpty) {
      throw new IllegalStateException(s"Processor $name is not connected to anybody")
    }
    super.send(ref)
  }

  /**
   * An empty outs also throws, even when the holder has outputs.
   */
  override def send(outs: Seq[Wire[Out]], ref: Out): Unit = {
    if (outs.isEmpty) {
      throw new IllegalStateException(s"Processor $name cannot send to an empty sequence of outs.")
    }
    super.send(outs, ref)
  }
}
