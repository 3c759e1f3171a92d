package com.quavenor.util.security

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.jasypt.iv.RandomIvGenerator
import org.jasypt.salt.{RandomSaltGenerator, SaltGenerator, StringFixedSaltGenerator}

/**
 * Password-based string encryption with jasypt's default algorithm; salt is the password. A
 * random salt generator makes each output differ, a fixed one makes it stable.
 */
class DefaultEncryption(salt: String, saltGenerator: SaltGenerator = new RandomSaltGenerator) {
  protected val encryptor = new StandardPBEStringEncryptor
  encryptor.setPassword(salt)
  encryptor.setSaltGenerator(saltGenerator)

  def encrypt(value: String): String = encryptor.encrypt(value)

  def decrypt(value: String): String = encryptor.decrypt(value)
}

/**
 * PBE with HMAC-SHA256 and 128-bit AES, under a fixed salt and a random IV.
 */
class PBEwithSHA256and128BitAESEncryption(password: String, salt: String)
  extends DefaultEncryption(password, new StringFixedSaltGenerator(salt)) {
  encryptor.setAlgorithm("PBEWithHmacSHA256AndAES_128")
  encryptor.setIvGenerator(new RandomIvGenerator)
}
