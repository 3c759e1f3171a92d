/*
 * Adds flush and a default no-op reconfigure hook to a pipeline processor.
 */
package com.quavenor.util.pipeline

trait FlushableProcessor[In, Out] extends Processor[In, Out] {

  def flush(): Unit

  def reconfigure(): Unit = {}
}
