package com.quavenor.util.security

import java.security.{KeyStore, Security}

import com.quavenor.util.ChildJvm
import com.quavenor.util.collector.installer.TokenObfuscator
import com.quavenor.util.configuration.{SimpleObfuscator, SimpleObfuscatorWithSalt, StableObfuscator}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SecurityJobsTest {
  @Test def obfuscatorsRoundTrip(): Unit = {
    val hidden = SimpleObfuscator.obfuscate("secret")
    assertNotEquals(hidden, SimpleObfuscator.obfuscate("secret"))
    assertEquals("secret", SimpleObfuscator.unobfuscate(hidden))
    val salted = SimpleObfuscatorWithSalt.obfuscate("secret")
    assertNotEquals("secret", salted)
    assertEquals("secret", SimpleObfuscatorWithSalt.unobfuscate(salted))
    assertEquals(StableObfuscator.obfuscate("secret"), StableObfuscator.obfuscate("secret"))
    assertEquals("secret", StableObfuscator.unobfuscate(StableObfuscator.obfuscate("secret")))
    assertThrows(classOf[Exception], () => SimpleObfuscator.unobfuscate(StableObfuscator.obfuscate("secret")))

    val token = "a" * 32
    assertEquals((token, "https://example.test"), TokenObfuscator.unobfuscate(TokenObfuscator.obfuscate(token, "https://example.test")))
    // A 32-character token is accepted, while "short" is rejected.
    assertThrows(classOf[IllegalArgumentException], () => TokenObfuscator.obfuscate("short", "url"))
  }

  @Test def randomStrings(): Unit = {
    val random = RandomString(40)
    assertEquals(40, random.length)
    assertTrue(random.forall(RandomString.defaultAlphabet.contains(_)))
    assertTrue(RandomString(10, "ab").forall("ab".contains(_)))
    // With the same seed, RandomString and InsecureRandomString give the same string, so both draw
    // from the Random they are given in the same way.
    assertEquals(RandomString(8, new java.util.Random(7)), InsecureRandomString(8, new java.util.Random(7)))
    assertEquals(12, RandomString.withSymbols(12).length)
  }

  @Test def switchesTheJvmToFipsProviders(): Unit = {
    // The child's exit code reports the result of the checks in UseFips, which keeps the provider
    // changes out of this test JVM.
    assertEquals(0, ChildJvm.run(UseFips))
  }
}

/**
 * Runs in the child JVM. It checks the exact provider order, the default key store type and the
 * trust store property set from the given path. On failure it prints what it found and exits with
 * 1.
 */
object UseFips {
  def main(args: Array[String]): Unit = {
    JceProviders.useFipsProvider("/tmp/bcfkscacerts")
    val names = Security.getProviders.map(_.getName).toList
    val ok = names == List("BCFIPS", "BCJSSE", "SunJSSE", "SUN") && KeyStore.getDefaultType == "BCFKS" &&
      System.getProperty("javax.net.ssl.trustStore") == "/tmp/bcfkscacerts"
    if (!ok) System.err.println("providers: " + names + ", key store type: " + KeyStore.getDefaultType)
    System.exit(if (ok) 0 else 1)
  }
}
