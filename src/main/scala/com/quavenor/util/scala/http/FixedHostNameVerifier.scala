package com.quavenor.util.scala.http

import org.apache.http.conn.ssl.AbstractVerifier

/**
 * Browser-compatible host name verifier that drops anything from the first '/' of the
 * host name on before verifying it.
 */
class FixedHostNameVerifier extends AbstractVerifier {
  private val fixer = new HostNameFixer

  def verify(host: String, cns: Array[String], subjectAlts: Array[String]) {
    // Passing false selects non-strict matching, so a wildcard may cover nested subdomains.
    verify(fixer.fix(host), cns, subjectAlts, false)
  }

  override def toString(): String = {
    return "BROWSER_COMPATIBLE"
  }
}
