package com.quavenor.util.io

import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Reads the buffer from its position to its limit, moving the position.
 */
class ByteBufferBackedInputStream(buffer: ByteBuffer) extends InputStream {
  override def read(): Int = if (buffer.hasRemaining) buffer.get() & 0xFF else -1

  override def read(bytes: Array[Byte], offset: Int, length: Int): Int = {
    if (length == 0) 0
    else if (!buffer.hasRemaining) -1
    else {
      val count = math.min(length, buffer.remaining)
      buffer.get(bytes, offset, count)
      count
    }
  }

  override def available(): Int = buffer.remaining
}
