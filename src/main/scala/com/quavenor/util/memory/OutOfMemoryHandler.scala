/*
 * Writes thread dumps to a file named threads in the working directory when an out-of-memory
 * condition is reported; timestamps come from a dynamic property.
 */
package com.quavenor.util.memory

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.log.ThreadDumper

trait OutOfMemoryHandler extends DynamicProperties {

  def caughtOutOfMemory {
    val dumpFile = "./threads"
    // The directory and file are created first so that the dump below has a target.
    ThreadDumper.ensureDirAndFileExist(".", dumpFile)

    // The timestamp property defaults to false when it is unset.
    ThreadDumper.printThreadDumpsToFile(dumpFile,
      dynamicBooleanProperty("enable.timestamp.in.oom.thread.dumps", false))
  }
}

object OutOfMemoryHandler {
  var instance: Option[OutOfMemoryHandler] = None
}
