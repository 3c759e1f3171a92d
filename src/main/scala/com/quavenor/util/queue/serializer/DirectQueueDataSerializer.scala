package com.quavenor.util.queue.serializer

import java.nio.ByteBuffer

/**
 * Byte-buffer counterpart to the stream methods of QueueDataSerializer.
 */
trait DirectQueueDataSerializer[T] {

  /**
    * Serialize into byte buffer
    */
  def serializeDirect(data: T): ByteBuffer

  /**
    * Deserialize from byte buffer
    */
  def deserializeDirect(byteBuffer: ByteBuffer): T
}
