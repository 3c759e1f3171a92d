package com.quavenor.util.queue.serializer

import java.io.{ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.nio.ByteBuffer

import com.quavenor.util.io.ByteBufferBackedInputStream

trait QueueDataSerializer[T] extends DirectQueueDataSerializer[T] {

  /**
    * Serialize into output stream
    * @return bytes written
    */
  def serialize(data: T, outputStream: DataOutputStream): Long

  /**
    * Deserialize from input stream
    */
  def deserialize(inputStream: DataInputStream): T

  /**
    * Return metadata (key-value pair) from the data
    * This method should avoid deserializing the complete data as it may be
    * costly operation. It can return empty Map if there is no cheap way to
    * get any metadata.
    *
    * @param data the data
    * @return metadata as key-value Map
    */
  def metadata(data: T): Map[String, String] = Map.empty[String, String]

  /**
    * Serialize into byte buffer
    */
  override def serializeDirect(data: T): ByteBuffer = {
    // 4096 is only the starting capacity; the stream grows as needed.
    val byteArrayOutputStream = new ByteArrayOutputStream(4096)
    val dataOutputStream = new DataOutputStream(byteArrayOutputStream)
    serialize(data, dataOutputStream)
    val bb = ByteBuffer.wrap(byteArrayOutputStream.toByteArray)
    // Leaves position at limit, so a caller must flip or rewind before reading the bytes back.
    bb.position(bb.limit())
    bb
  }

  /**
    * Deserialize from byte buffer
    */
  override def deserializeDirect(byteBuffer: ByteBuffer): T = {
    val byteBufferInputStream = new ByteBufferBackedInputStream(byteBuffer)
    val dataInputStream = new DataInputStream(byteBufferInputStream)
    deserialize(dataInputStream)
  }
}

object QueueDataSerializer {
  /**
   * Adapts a serializer of A to B; the bytes written are exactly those of s, and metadata stays at
   * the empty default.
   */
  def withTypeConversion[A,B](s: QueueDataSerializer[A], aToB: A => B, bToA: B => A): QueueDataSerializer[B] = {
    new QueueDataSerializer[B] {
      override def serialize(data: B, outputStream: DataOutputStream): Long = s.serialize(bToA(data), outputStream)

      override def deserialize(inputStream: DataInputStream): B = aToB(s.deserialize(inputStream))
    }
  }
}

/**
  * A string serializer based on DataOutputStream.writeUTF / DataInputStream.readUTF.
  * The returned length is the number of characters in the string.
  */
class StringSerializer extends QueueDataSerializer[String] {
  def serialize(data: String, outputStream: DataOutputStream): Long = {
    // writeUTF writes a 2-byte length first and throws if the modified UTF-8 form exceeds 65535
    // bytes.
    outputStream.writeUTF(data)
    data.length
  }

  def deserialize(inputStream: DataInputStream): String = {
    inputStream.readUTF()
  }
}
