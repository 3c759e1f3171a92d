/*
 * Two objects turn configuration strings into an encrypted form and back. Each builds one
 * encryption instance once, from its own fixed constants, and routes both directions through that
 * instance.
 */
package com.quavenor.util.configuration

import com.quavenor.util.security.{DefaultEncryption, PBEwithSHA256and128BitAESEncryption}

object SimpleObfuscator {

  /**
   * Visible across the configuration package, unlike the other constants here, so code in this
   * package can reach it.
   */
  private[configuration] val OBFUSCATION_PASSWORD = "OBFUSCATION_PASSWORD_PLACEHOLDER"

  private val obfuscator = new DefaultEncryption(OBFUSCATION_PASSWORD)

  def obfuscate(value: String): String = obfuscator.encrypt(value)

  def unobfuscate(value: String): String = obfuscator.decrypt(value)

}

object SimpleObfuscatorWithSalt {

  private val OBFUSCATION_PASSWORD = "OBFUSCATION_PASSWORD_WITH_SALT_PLACEHOLDER"

  private val OBFUSCATION_SALT = "OBFUSCATION_SALT_PLACEHOLDER"

  private val obfuscator = new PBEwithSHA256and128BitAESEncryption(OBFUSCATION_PASSWORD, OBFUSCATION_SALT)

  def obfuscate(value: String): String = obfuscator.encrypt(value)

  def unobfuscate(value: String): String = obfuscator.decrypt(value)

}
