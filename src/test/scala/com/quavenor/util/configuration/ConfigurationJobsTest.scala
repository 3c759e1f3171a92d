/*
 * Tests dynamic configuration: KeyedProperty lookup through the process-wide Archaius
 * configuration, PropertyResolutionCache expiry on a manual clock, DynamicPropertyTestHelper's
 * scoped overrides, and the reading and reloading of a bootstrap file. Properties set on the
 * shared instance stay for the rest of the JVM, so each test uses its own key prefix.
 * KeyedProperty caches values, so tests call resetCache after changing a property.
 */
package com.quavenor.util.configuration

import java.io.File
import java.nio.file.Files

import com.netflix.config.ConfigurationManager
import com.quavenor.util.time.ManuallyMovingTimeSource
import com.quavenor.util.types.CustomerId
import org.apache.commons.configuration.BaseConfiguration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigurationJobsTest {
  private val config = ConfigurationManager.getConfigInstance

  @Test def keyedPropertiesResolveTheMostSpecificKeyFirst(): Unit = {
    config.setProperty("test.limit", "10")
    config.setProperty("test.limit.customer_1", "20")
    config.setProperty("test.limit.bad", "not a number")
    val limit = KeyedProperty[Int]("test.limit", 5)
    // "customer 1" is looked up as "test.limit.customer_1", with the space becoming an underscore.
    // The first key with a readable value wins.
    assertEquals(20, limit("customer 1", "other"))
    assertEquals(10, limit("other"))
    // "not a number" can't be read as Int, so lookup falls through to the base key's 10. The
    // default 5 is used only when no key has a value.
    assertEquals(10, limit("bad"), "an unreadable value falls through to the next key")
    assertEquals(10, limit())
    val noDefault = KeyedProperty.withNoDefault[List[Int]]("test.list")
    assertEquals(None, noDefault())
    config.setProperty("test.list", "1, 2,3")
    // The earlier None is cached, so the new list is seen only after resetCache. Whitespace around
    // the commas is trimmed.
    noDefault.resetCache()
    assertEquals(Some(List(1, 2, 3)), noDefault())
    val local = KeyedProperty[String]("test.local", "default", globalOk = false)
    config.setProperty("test.local", "global")
    // With globalOk false, the base key's "global" is ignored and the default is returned.
    assertEquals("default", local("x"))
    assertEquals(Map("a" -> 1L), KeyedProperty.mapCodec[String, Long].deserialize("a -> 1"))
    // The customer id codec reads hex, so "FF" gives 255.
    assertEquals(CustomerId(255), KeyedProperty.CustomerIdCodec.deserialize("FF"))
  }

  @Test def resolutionCacheRefreshesAfterItsPeriod(): Unit = {
    var calls = 0
    var value = "one"
    val cache = new PropertyResolutionCache[String, String]("cached", (_, _) => { calls += 1; Some(value) }, "", 1000)
    val clock = new ManuallyMovingTimeSource
    clock.setTime(100000)
    // The clock is set before the first load, so the 1000 ms period is measured on it. At 1001 ms
    // the cache reloads and sees "two".
    cache.overrideTimeSource(clock)
    assertEquals(Some("one"), cache.getOrLoad("k"))
    value = "two"
    assertEquals(Some("one"), cache.getOrLoad("k"))
    clock.advance(1001)
    assertEquals(Some("two"), cache.getOrLoad("k"))
    assertTrue(calls >= 3)
    // A period of 0 disables caching, so each call sees the latest value.
    val uncached = new PropertyResolutionCache[String, String]("uncached", (_, _) => Some(value), "", 0)
    value = "three"
    assertEquals(Some("three"), uncached.getOrLoad("k"))
  }

  @Test def overridesForTestsOfCallers(): Unit = {
    val property = KeyedProperty[String]("helper.prop", "default")
    DynamicPropertyTestHelper.withProperties("helper.prop" -> "overridden", "helper.other" -> 1) {
      // The override lasts only for the block, so the cache is reset inside it and again
      // afterwards to see the default.
      property.resetCache()
      assertEquals("overridden", property())
    }
    property.resetCache()
    assertEquals("default", property())
    DynamicPropertyTestHelper.withCustomerProperties(CustomerId(1))("helper.prop" -> "customer") {
      property.resetCache()
      // Customer overrides apply to the key suffixed with that customer's id string.
      assertEquals("customer", property(CustomerId(1).toString))
    }
    val plain = new BaseConfiguration
    plain.setProperty("helper.plain", "old")
    // Forcing a plain BaseConfiguration makes the nested withProperties write into that object.
    DynamicPropertyTestHelper.withForcedConfiguration(plain) {
      DynamicPropertyTestHelper.withProperties("helper.plain" -> "new") {
        assertEquals("new", plain.getString("helper.plain"))
      }
    }
  }

  @Test def bootstrapFileIsReadAndReloaded(): Unit = {
    val file = File.createTempFile("bootstrap", ".properties")
    Files.write(file.toPath, "name=first\n".getBytes)
    // Some(1L) lets the factory reload. The modification time is pushed 5 s ahead so that the
    // rewrite is seen as a change even on coarse file clocks, and the sleep passes the 1 ms
    // interval.
    val factory: BootstrapConfigurationFactory = new AssemblyBootstrapConfigurationFactory(file, Some(1L))
    assertEquals("first", factory.getConfiguration.getString("name"))
    Files.write(file.toPath, "name=second\n".getBytes)
    file.setLastModified(file.lastModified + 5000)
    Thread.sleep(10)
    assertEquals("second", factory.getConfiguration.getString("name"))
    val fixed = new AssemblyBootstrapConfigurationFactory(file)
    assertEquals("second", fixed.getConfiguration.getString("name"))
    // A directory is not a readable properties file, and getConfiguration rejects it.
    assertThrows(classOf[IllegalArgumentException], () => new AssemblyBootstrapConfigurationFactory(Files.createTempDirectory("dir").toFile).getConfiguration)
  }
}
