package com.quavenor.util.scala.configuration

import com.quavenor.util.configuration.ModuleConfigurationHolder
import org.apache.commons.configuration.Configuration


/**
 * Mix this trait in to get a 'config' variable that is shared by all classes that
 * know about ModuleConfigurationHolder (even if they're not in Scala-land).
 */
trait ModuleConfiguration {

  /**
   * A def, so the holder is read on every call and replacements are seen.
   */
  def config: Configuration = ModuleConfigurationHolder.get()
}
