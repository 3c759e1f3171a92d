package com.quavenor.util.collector.installer

import org.apache.commons.codec.binary.Base64

/**
 * The collector has to store the access key.  It is sensitive, so for now just obfuscate it.
 */
object TokenObfuscator {
  private val TokenLength = 32
  /**
   * A line length of Integer.MAX_VALUE with an empty separator keeps the encoded output on one
   * line.
   */
  val encoder = new Base64(Integer.MAX_VALUE, "".getBytes)

  private def toBase64(string: String): String = {
    new String(encoder.encode(string.getBytes))
  }

  private def fromBase64(string: String): String = {
    new String(encoder.decode(string))
  }

  def obfuscate(token: String, url: String): String = {
    require(token.length == TokenLength, s"Token must be length $TokenLength, but was ${token.length}")
    toBase64(s"$token$url")
  }

  def unobfuscate(encodedTokenAndUrl: String): (String, String) = {
    val tokenAndUrl = fromBase64(encodedTokenAndUrl)
    (tokenAndUrl.substring(0, TokenLength), tokenAndUrl.substring(TokenLength))
  }
}
