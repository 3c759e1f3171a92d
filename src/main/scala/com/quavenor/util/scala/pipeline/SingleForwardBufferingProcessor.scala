/*
 * Buffers incoming values through BufferingProcessor and, on each flush, sends every buffered
 * value on unchanged, in buffer order.
 */
package com.quavenor.util.scala.pipeline

class SingleForwardBufferingProcessor[In](bufferSize: Int, windowSize: Long, name: String, inputName: String)
    extends BufferingProcessor[In, In](bufferSize, windowSize, name, inputName) {

  override def processBuffer(buffer: scala.collection.mutable.Buffer[In]) {
    buffer foreach {
      send(_)
    }
  }
}
