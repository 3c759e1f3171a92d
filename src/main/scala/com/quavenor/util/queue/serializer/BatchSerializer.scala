/*
 * Frames queue data as length-prefixed binary: GenericSerializer writes a 4-byte byte count and
 * then the bytes from toByteArray, and BatchSerializer writes a 4-byte element count and then each
 * element through genericSerializer. Reads must consume fields in the same order they were
 * written, because the frames carry no type marker.
 */
package com.quavenor.util.queue.serializer

import java.io.{DataInputStream, DataOutputStream, EOFException}

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

trait BatchSerializer[T, S] extends QueueDataSerializer[T] {
  val fixedSize = 4
  def genericSerializer: GenericSerializer[S]
  def getListOfObjects(pile: T): List[S]
  def createPile(ss: List[S]): T

  def serialize(objectPile: T, outputStream: DataOutputStream): Long = {
    val listOfObjects = getListOfObjects(objectPile)
    outputStream.writeInt(listOfObjects.size)
    var length: Long = fixedSize
    listOfObjects.foreach(p =>
      length += genericSerializer.serialize(p, outputStream)
    )
    // The returned length includes every prefix, so two elements of 3 and 5 bytes give 4 + (4+3) +
    // (4+5) = 20.
    length
  }

  def deserialize(inputStream: DataInputStream): T = {
    val l = inputStream.readInt()
    val pile = new ListBuffer[S]
    (1 to l).foreach(_ => pile.append(genericSerializer.deserialize(inputStream)))
    createPile(pile.toList)
  }
}

trait GenericSerializer[T] extends QueueDataSerializer[T] {
  val fixedSize = 4
  def toByteArray(t: T): Array[Byte]
  def fromByteArray(bytes: Array[Byte]): T

  def serialize(objectToSerialize: T, outputStream: DataOutputStream): Long = {
    val payload = toByteArray(objectToSerialize)
    outputStream.writeInt(payload.length)
    outputStream.write(payload)
    payload.length + fixedSize
  }

  def deserialize(inputStream: DataInputStream): T = {
    val length = inputStream.readInt()
    val payload = Array.ofDim[Byte](length)
    // keep reading until the whole payload has been filled
    @tailrec
    def getPayload(bytesRead: Int): Unit = {
      if (bytesRead < length) {
        // read may return fewer bytes than requested, so the offset advances by the amount that
        // arrived.
        val justRead = inputStream.read(payload, bytesRead, length - bytesRead)
        if (justRead < 0) throw new EOFException(s"Stream ended after $bytesRead of $length payload bytes")
        getPayload(bytesRead + justRead)
      }
    }

    getPayload(0)
    fromByteArray(payload)
  }
}
