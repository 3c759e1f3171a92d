package com.quavenor.util.configuration

import com.quavenor.util.security.DefaultEncryption
import org.jasypt.salt.ZeroSaltGenerator

object StableObfuscator {

  private val OBFUSCATION_PASSWORD = "STABLE_OBFUSCATION_PASSWORD_PLACEHOLDER"

  // A zero salt makes the output the same for the same input.
  private val obfuscator = new DefaultEncryption(
    salt = OBFUSCATION_PASSWORD,
    saltGenerator = new ZeroSaltGenerator()
  )

  def obfuscate(value: String): String = obfuscator.encrypt(value)

  def unobfuscate(value: String): String = obfuscator.decrypt(value)

}
