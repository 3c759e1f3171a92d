package com.quavenor.util.io

import java.io.Closeable

import org.apache.commons.io.IOUtils

object SumoIOUtils {
  /**
   * Closes, ignoring a null and any IOException.
   */
  def closeQuietly(closeable: Closeable): Unit = IOUtils.closeQuietly(closeable)
}
