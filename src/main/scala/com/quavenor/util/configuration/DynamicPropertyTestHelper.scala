/*
 * Lets tests run code with Archaius properties temporarily overridden and then put back.
 * createTemporaryPropertyOverride picks a strategy from the installed configuration: it pushes a
 * new front layer onto a composite, wraps a map configuration in a force-installed composite
 * first, or else edits the installed configuration directly after snapshotting it. The
 * withProperties variants run a block between creating the override and calling its clear().
 * withForcedConfiguration instead swaps the whole installed configuration through reflection and
 * reinstalls the previous one afterwards.
 */
package com.quavenor.util.configuration

import com.netflix.config.ConcurrentCompositeConfiguration
import com.netflix.config.ConcurrentMapConfiguration
import com.netflix.config.ConfigurationManager
import com.netflix.config.DynamicPropertyFactory

import com.quavenor.util.security.RandomString
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import com.quavenor.util.types.CustomerId

import org.apache.commons.configuration.PropertiesConfiguration
import org.apache.commons.configuration.AbstractConfiguration

/**
 * Utility class that makes it easier to override properties in test.
 */
object DynamicPropertyTestHelper extends TimeSource with Logging {
  /**
   * Handle for one override: values are written into editableConfiguration, and clear() undoes
   * them and is meant to be called once, after the block.
   */
  trait TemporaryPropertyOverride {
    def editableConfiguration: AbstractConfiguration

    def clear(): Unit
  }

  def withProperties[T](map: Map[String, Any])(func: => T): T = {
    // Super-conveniently, if we use a ConcurrentCompositeConfiguration, we can override things that were already set!
    val tempOver = createTemporaryPropertyOverride(map)
    try {
      func
    } finally {
      // Runs in finally so a throwing block still has its overrides undone.
      tempOver.clear()
    }
  }

  def withProperties[T](props: (String, Any)*)(func: => T): T = {
    // Turning the pairs into a map keeps only the last value for a repeated key.
    withProperties(props.toMap)(func)
  }

  def withCustomerProperties[T](customerId: CustomerId)(props: (String, Any)*)(func: => T): T = {
    // Each name is suffixed with a dot and the customer id's string form, e.g. ("limit", 5) for an
    // id printing as 7 becomes ("limit.7", 5).
    val customerProperties: Map[String, Any] = props.map {
      case (name, value) =>
        (s"$name.$customerId", value)
    }.toMap

    withProperties(customerProperties)(func)
  }

  private def runWithAbstractConfiguration[T](base: AbstractConfiguration): TemporaryPropertyOverride = {
    // Snapshot is taken before any override is written, because overrides go straight into base.
    val backup = new PropertiesConfiguration
    backup.copy(base)
    new TemporaryPropertyOverride {
      override def editableConfiguration: AbstractConfiguration = base
      override def clear(): Unit = {
        // Clearing and then copying the snapshot removes keys the override added as well as
        // reverting the ones it changed.
        base.clear()
        base.copy(backup)
      }
    }
  }

  private def runWithCompositeConfiguration[T](composite: ConcurrentCompositeConfiguration): TemporaryPropertyOverride = {
    val config = new PropertiesConfiguration()
    val backup = new PropertiesConfiguration
    backup.copy(composite)
    // Current time plus a random suffix gives each layer its own name, so nested overrides remove
    // only their own layer.
    val name = s"test-${now()}-${RandomString(5)}"
    // Adding at the front lets this layer's values win over every lower layer.
    composite.addConfigurationAtFront(config, name)

    new TemporaryPropertyOverride {
      override def editableConfiguration: AbstractConfiguration = config

      override def clear(): Unit = {
        val configuration = composite.removeConfiguration(name)
        // Fails if the layer found under this name is not the one added here.
        require(configuration == config, "Could not remove previously added configuration!")

        import scala.jdk.CollectionConverters._
        config.getKeys().asScala.foreach { k =>
          ConfigurationManager.getConfigInstance.clearProperty(k)
        }
        composite.copy(backup)
      }
    }
  }

  private def forceInstallConfiguration(finalConfig: AbstractConfiguration): Unit = {
    debug(s"Installing $finalConfig")
    if (ConfigurationManager.isConfigurationInstalled) {
      // Use reflection to replace the configuration even if one has already been installed
      val instanceField = classOf[ConfigurationManager].getDeclaredField("instance")
      instanceField.setAccessible(true)
      instanceField.set(null, null)
      val method = classOf[ConfigurationManager].getDeclaredMethod("setDirect", classOf[AbstractConfiguration])
      method.setAccessible(true)
      method.invoke(null, finalConfig)
      require(ConfigurationManager.getConfigInstance == finalConfig, "Something went wrong installing configuration!")

      // Also, reset the DynamicPropertyFactory singleton so it is initialized with the new configuration
      val configField = classOf[DynamicPropertyFactory].getDeclaredField("config")
      configField.setAccessible(true)
      configField.set(null, null)
      DynamicPropertyFactory.initWithConfigurationSource(finalConfig)
    } else {
      ConfigurationManager.install(finalConfig)
    }
  }

  def withForcedConfiguration(cfg: AbstractConfiguration)(f: => Unit): Unit = {
    // Captured before the swap and reinstalled in finally.
    val previous = ConfigurationManager.getConfigInstance
    forceInstallConfiguration(cfg)
    try {
      f
    } finally {
      forceInstallConfiguration(previous)
    }
  }

  def createTemporaryPropertyOverride(map: Map[String, Any]): TemporaryPropertyOverride = {
    val configInstance: AbstractConfiguration = ConfigurationManager.getConfigInstance
    val result = configInstance match {
      case composite: ConcurrentCompositeConfiguration =>
        runWithCompositeConfiguration(composite)
      case configuration: ConcurrentMapConfiguration =>
        val composite = new ConcurrentCompositeConfiguration
        // The composite is installed first, then the old map configuration becomes its lower layer
        // so its values stay visible beneath the override layer.
        forceInstallConfiguration(composite)
        composite.addConfiguration(configuration)
        runWithCompositeConfiguration(composite)
      case base: AbstractConfiguration =>
        runWithAbstractConfiguration(base)
    }

    // Values go into the front layer in the composite cases, so they shadow values already set
    // lower down. In the plain case they replace the values in the installed config.
    map foreach { tpl => result.editableConfiguration.setProperty(tpl._1, tpl._2) }
    result
  }

}
