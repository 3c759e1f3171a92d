/*
 * Cuts a host name at its first '/': "a.com/x" gives "a.com".
 */
package com.quavenor.util.scala.http

class HostNameFixer {
  def fix(host: String): String = {
    if (host contains "/") {
      host.substring(0, host.indexOf("/"))
    } else {
      host
    }
  }
}
