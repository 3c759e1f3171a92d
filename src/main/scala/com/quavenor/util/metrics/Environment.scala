/*
 * Resolves the cluster name once, on first use. It reads SUMO_CLUSTER when the Kubernetes flags
 * say so, otherwise the file's trimmed text, otherwise "local".
 */
package com.quavenor.util.metrics

import org.apache.commons.io.FileUtils

import java.io.File
import java.nio.charset.Charset

object Environment {

  /**
   * An unset variable counts as false. Any other value besides true or false, in any letter case,
   * makes toBoolean throw.
   */
  private def envSetToTrue(variableName: String): Boolean = {
    Option(System.getenv(variableName)).exists(_.toLowerCase.toBoolean)
  }

  lazy val currentCluster: Option[String] = {
    val file = new File("/etc/sumo-cluster-name")

    val runningInZaidan = envSetToTrue("IN_KUBERNETES") &&
      !envSetToTrue("IS_EPHEMERAL_DEPLOYMENT") &&
      !envSetToTrue("IN_EPHEMERAL_DEPLOYMENT")

    if (runningInZaidan) {
      Option(System.getenv("SUMO_CLUSTER"))
    } else if (file.exists) {
      Option(FileUtils.readFileToString(file, Charset.defaultCharset).trim)
    } else {
      Some("local")
    }
  }
}
