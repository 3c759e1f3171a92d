package com.quavenor.util.scala.configuration

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor

object SimpleObfuscator {

  private val OBFUSCATION_PASSWORD = "OBFUSCATION_PASSWORD_PLACEHOLDER"

  private val encryptor = new StandardPBEStringEncryptor
  // The password must be set before initialize.
  encryptor.setPassword(OBFUSCATION_PASSWORD)
  encryptor.initialize

  def obfuscate(value: String): String = encryptor.encrypt(value)

  /**
   * Works only on values encrypted with this same password.
   */
  def unobfuscate(value: String): String = encryptor.decrypt(value)
}
