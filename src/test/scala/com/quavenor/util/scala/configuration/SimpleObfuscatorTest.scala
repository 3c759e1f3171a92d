package com.quavenor.util.scala.configuration

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SimpleObfuscatorTest {
  @Test def obfuscatedValuesComeBack(): Unit = {
    val hidden = SimpleObfuscator.obfuscate("secret")
    assertNotEquals("secret", hidden)
    // Equal outputs for the same input fail this assertion.
    assertNotEquals(hidden, SimpleObfuscator.obfuscate("secret"), "a random salt each time")
    assertEquals("secret", SimpleObfuscator.unobfuscate(hidden))
  }
}
