/*
 * Checks module configuration factories and the holder that serves the current factory's
 * configuration, a composite configuration that passes on its children's change events, and a
 * read-only configuration view of a parsed command line. The cascading cases swap the JVM's
 * java.class.path property so defaults are found in a chosen directory, and point the factory's
 * user home at temporary directories to supply or omit an override file.
 * ModuleConfigurationHolder.setFactory changes process-wide state, so each case installs its own
 * factory before reading.
 */
package com.quavenor.util.configuration

import java.io.File
import java.nio.file.Files

import com.quavenor.util.ForwardCompositeConfiguration
import com.quavenor.util.scala.configuration.{CommandLineConfiguration, ModuleConfiguration}
import org.apache.commons.cli.{DefaultParser, Option => CliOption, Options}
import org.apache.commons.configuration.BaseConfiguration
import org.apache.commons.configuration.event.{ConfigurationEvent, ConfigurationListener}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ModuleConfigurationTest {

  /**
   * Puts the saved class path back in a finally block, so a failed assertion inside f does not
   * leave later cases reading defaults from the swapped path.
   */
  private def withClassPath[T](classPath: String)(f: => T): T = {
    val saved = System.getProperty("java.class.path")
    System.setProperty("java.class.path", classPath)
    try f finally System.setProperty("java.class.path", saved)
  }

  private def userDirectory(dir: File) = new ModuleConfigurationUserDirectory {
    def getDirectory: File = dir
  }

  @Test def cascadingFactoryReadsDefaultsAndOverrides(): Unit = {
    // The directory that holds the defaults resource becomes the whole class path.
    val testClasses = new File(getClass.getResource("/sumo_quavtest.defaults.properties").toURI).getParent
    val overrides = Files.createTempDirectory("config").toFile
    // The user-directory file overrides greeting, while mtp.configured.maxThreads still comes from
    // the defaults.
    Files.write(new File(overrides, "quavtest.properties").toPath, "greeting=overridden\n".getBytes)
    val factory = new CascadingModuleConfigurationFactory
    factory.setUserHomeDirectory(userDirectory(overrides))
    ModuleConfigurationHolder.setFactory(factory)

    withClassPath(testClasses) {
      // An anonymous ModuleConfiguration reads through the holder's factory, so the override wins
      // over the default.
      assertEquals("overridden", new ModuleConfiguration {}.config.getString("greeting"))
      assertEquals(3, ModuleConfigurationHolder.get().getInt("mtp.configured.maxThreads"))
    }
    // With an empty user directory the same factory now returns the default "hello", so the first
    // read's result is not kept.
    factory.setUserHomeDirectory(userDirectory(Files.createTempDirectory("empty").toFile))
    withClassPath(testClasses) {
      assertEquals("hello", ModuleConfigurationHolder.get().getString("greeting"))
    }
  }

  @Test def cascadingFactoryWithoutDefaultsIsEmpty(): Unit = {
    val factory = new CascadingModuleConfigurationFactory
    factory.setUserHomeDirectory(userDirectory(Files.createTempDirectory("empty").toFile))
    // An empty temporary directory as the class path means no defaults file is found, and the
    // configuration is empty.
    withClassPath(Files.createTempDirectory("classes").toString) {
      assertTrue(factory.getConfiguration.isEmpty)
    }
  }

  @Test def inMemoryFactory(): Unit = {
    val factory = new InMemoryModuleConfigurationFactory
    ModuleConfigurationHolder.setFactory(factory)
    factory.setProperty("a", "1")
    // The stored string "1" is read back as the int 1.
    assertEquals(1, ModuleConfigurationHolder.get().getInt("a"))
    // clear removes the property from what the holder returns.
    factory.clear()
    assertFalse(ModuleConfigurationHolder.get().containsKey("a"))
  }

  @Test def forwardCompositeConfigurationRefiresChildEvents(): Unit = {
    val composite = new ForwardCompositeConfiguration
    val child = new BaseConfiguration
    composite.addConfiguration(child)
    var seen = List.empty[(String, Boolean)]
    composite.addConfigurationListener(new ConfigurationListener {
      // Records each event's property name and whether it arrived before or after the update.
      def configurationChanged(e: ConfigurationEvent): Unit = seen :+= (e.getPropertyName -> e.isBeforeUpdate)
    })
    child.setProperty("key", "value")
    // A single setProperty on the child reaches the composite's listener twice: once before the
    // update (true), once after (false).
    assertEquals(List("key" -> true, "key" -> false), seen)
    assertEquals("value", composite.getString("key"))
  }

  @Test def commandLineAsConfiguration(): Unit = {
    val options = new Options()
      .addOption(CliOption.builder("p").longOpt("port").hasArg().build())
      .addOption("v", false, "verbose")
    // The port is given by its long name, and -v is a flag that takes no argument.
    val config = new CommandLineConfiguration(new DefaultParser().parse(options, Array("--port", "8080", "-v")))
    // The value is found under the long name "port", not the short name "p".
    assertEquals(8080, config.getInt("port"))
    assertTrue(config.containsKey("v"))
    assertFalse(config.containsKey("missing"))
    // A flag without a value is present as a key, yet its property value is null.
    assertNull(config.getProperty("v"))
    val keys = config.getKeys()
    // Drains the Java iterator into a set: the keys are "port" and the short-only "v".
    assertEquals(Set("port", "v"), Iterator.continually(keys).takeWhile(_.hasNext).map(_.next()).toSet)
    // The view is read-only, so adding a property throws.
    assertThrows(classOf[UnsupportedOperationException], () => config.addProperty("x", "y"))
  }
}
