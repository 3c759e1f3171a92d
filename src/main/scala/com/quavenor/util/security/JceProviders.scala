/*
 * Replaces the JVM's security providers with Bouncy Castle FIPS ones and points the default JSSE
 * key and trust stores at a BCFKS file. useFipsProvider seeds a SHA-512 DRBG from a native entropy
 * source and registers it as Bouncy Castle's default random. It then removes every installed
 * provider, adds the FIPS, FIPS JSSE and an SSL provider, and puts SUN back. The require checks
 * stop startup if provider order, cert path validation or BCFKS key stores do not come out as the
 * FIPS setup.
 */
package com.quavenor.util.security

import java.security._
import java.security.cert.CertPathValidator

import com.quavenor.util.collector.MediaType
import com.quavenor.util.log.Logging
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.crypto.CryptoServicesRegistrar
import org.bouncycastle.crypto.fips.FipsDRBG
import org.bouncycastle.crypto.util.BasicEntropySourceProvider
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.bouncycastle.util.Strings

object JceProviders extends Logging {

  val InstalledCollectorBcfkscacertsPath = System.getProperty("java.home") + "/lib/security/bcfkscacerts"

  private[this] def createEntropySourceProvider = {
    // Must run while the original providers are still installed, since these lookups need them;
    // useFipsProvider therefore calls it before removing any provider.
    val sr = if (MediaType.isWindows) SecureRandom.getInstance("Windows-PRNG", "SunMSCAPI")
    else SecureRandom.getInstance("NativePRNGNonBlocking")
    // The true flag asks the entropy source to be prediction resistant.
    new BasicEntropySourceProvider(sr, true)
  }

  def useFipsProvider(certsPath: String = "/etc/ssl/certs/java/bcfkscacerts"): Unit = {
    val entSource = createEntropySourceProvider
    val drbgBuilder = FipsDRBG.SHA512.fromEntropySource(entSource)
      .setSecurityStrength(256)
      .setEntropyBitsRequired(256)
    // The bytes are the DRBG nonce, and true requests prediction resistance on each generate.
    CryptoServicesRegistrar.setSecureRandom(drbgBuilder.build(Strings.toByteArray("some bytes only used once"), true))
    info("Set secure Random to " + CryptoServicesRegistrar.getSecureRandom().getClass().getName())

    // Keep the SunJSSE provider so it can be re-added if the FIPS SSL provider fails to load
    var backupJsse: Provider = null;
    // The SUN provider cannot be built anew on Java 17, so the installed one is put back.
    val sun = Security.getProvider("SUN")
    info("Removing all JCE providers and adding Bouncy Castle FIPS provider")
    // getProviders returns an array snapshot, so removing by name while iterating is fine.
    Security.getProviders.foreach { provider =>
      if (provider.getName().contains("SunJSSE")) {
        backupJsse = provider
      }
      Security.removeProvider(provider.getName)
    }
    val fipsProvider = new BouncyCastleFipsProvider()
    Security.addProvider(fipsProvider)
    Security.addProvider(new BouncyCastleJsseProvider("fips:BCFIPS"))
    try {
      // Looked up by name: Java 17 no longer has this class, which leads to the fallback below.
      Security.addProvider(Class.forName("com.sun.net.ssl.internal.ssl.Provider")
        .getConstructor(classOf[String]).newInstance("BCFIPS").asInstanceOf[Provider])
    } catch {
      case ex: Exception => warn("Exception while adding SSL FIPS provider ,[" + ex.getMessage + "] , re-adding backed up SUNJSSE")
        Security.addProvider(backupJsse)
    }
    // After the full removal, BCFIPS lands at 1, the FIPS JSSE at 2 and the SSL provider at 3, so
    // SUN gets 4; addProvider returns -1 if a provider of that name is already installed.
    val position = Security.addProvider(sun)
    info("Added Bouncy Castle FIPS provider at " + position)
    require(position == 4, "There should only be some security providers")

    // The provider is found by name, and the require compares it with the instance added above.
    val certPathValidator = CertPathValidator.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "BCFIPS")
    val provider = certPathValidator.getProvider
    require(provider == fipsProvider, TrustManagerFactory.getDefaultAlgorithm + " provider is not FIPS compliant provider")

    // Makes BCFKS the default type for KeyStore.getDefaultType.
    Security.setProperty("keystore.type", "BCFKS")
    Security.setProperty("ssl.keystore.type", "BCFKS")
    val keystore = KeyStore.getInstance("BCFKS", "BCFIPS")
    val provider2 = keystore.getProvider
    require(provider2 == fipsProvider, "BCFKS provider is not FIPS compliant provider")

    // One BCFKS file serves as both the default key store and the default trust store.
    System.setProperty("javax.net.ssl.keyStore", certsPath)
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit")
    System.setProperty("javax.net.ssl.keyStoreType", "BCFKS")
    System.setProperty("javax.net.ssl.keyStoreProvider", "BCFIPS")
    System.setProperty("javax.net.ssl.trustStore", certsPath)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "BCFKS")
    System.setProperty("javax.net.ssl.trustStoreProvider", "BCFIPS")
  }
}
