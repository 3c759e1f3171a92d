/*
 * Builds the bootstrap Configuration from one properties file, lazily on the first
 * getConfiguration call, and caches it. The file sits inside a CompositeConfiguration, may get a
 * reloading strategy, and every key is logged at debug level.
 */
package com.quavenor.util.configuration

import java.io.File

import com.quavenor.util.log.Logging
import org.apache.commons.configuration.reloading.{ReloadingStrategy, FileChangedReloadingStrategy}
import org.apache.commons.configuration.{CompositeConfiguration, Configuration, ConfigurationException, PropertiesConfiguration}

import scala.jdk.CollectionConverters._

class AssemblyBootstrapConfigurationFactory(
  configFile: File,
  reloadCheckFrequencyMillis: Option[Long] = None,
  overrideReloadingStrategy: Option[ReloadingStrategy] = None)
  extends BootstrapConfigurationFactory with Logging {

  // null means the configuration is never reloaded
  private val reloadingStrategy = {
    // An explicit override strategy wins over the frequency; a frequency such as 5000 creates a
    // file-change strategy with a 5000 ms refresh delay.
    overrideReloadingStrategy.getOrElse {
      reloadCheckFrequencyMillis match {
        case Some(freq) =>
          val strategy = new FileChangedReloadingStrategy()
          strategy.setRefreshDelay(freq)
          strategy
        case None =>
          null
      }
    }
  }

  /**
   * Lazy, so the file is read, and a load failure thrown, only when getConfiguration is first
   * called.
   */
  private lazy val config = init()

  override def getConfiguration(): Configuration = config

  private def init(): Configuration = {
    val config = new CompositeConfiguration()
    try {
      val _config = new PropertiesConfiguration(configFile)
      config.addConfiguration(reloadableConfiguration(_config))
      info("Loaded configuration file: " + configFile.getAbsolutePath)
    } catch {
      case e: ConfigurationException =>
        // A load failure surfaces as IllegalArgumentException carrying the absolute path and the
        // original cause.
        throw new IllegalArgumentException("Cannot load configuration file: " + configFile.getAbsolutePath, e)
    }
    printConfig(config, debug(_))
    config
  }

  private def printConfig(config: Configuration, out: String => Unit) {
    for (key <- config.getKeys.asScala) {
      out("  property '" + key + "' = '" + config.getString(key) + "'")
    }
  }

  private def reloadableConfiguration(cfg: PropertiesConfiguration) = {
    // Skipping the setter leaves the library's default strategy on the file.
    if (reloadingStrategy != null)
      cfg.setReloadingStrategy(reloadingStrategy)
    cfg
  }
}
