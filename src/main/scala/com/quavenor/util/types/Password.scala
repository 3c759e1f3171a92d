package com.quavenor.util.types

/**
  * A wrapper for string meant to hold passwords. toString is overridden, helping avoid accidentally logging passwords.
  */
case class Password(password: String) {
  /**
   * Only toString is masked; the field, copy and pattern matching still expose plaintext.
   */
  override def toString = "******"
}
