/*
 * Tests host-name handling for TLS. HostNameFixer cuts any path off a host name.
 * FixedHostNameVerifier accepts names with one or more labels in front of a wildcard certificate
 * name and rejects other domains. WildcardFixForApacheCommonsHttpClient registers that verifier on
 * a client's https scheme.
 */
package com.quavenor.util.scala.http

import javax.net.ssl.SSLException
import org.apache.http.impl.client.DefaultHttpClient
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HostNameTest {
  @Test def multiLevelWildcardNamesMatch(): Unit = {
    assertEquals("foo.bar.appspot.com", new HostNameFixer().fix("foo.bar.appspot.com/path/x"))
    assertEquals("plain.com", new HostNameFixer().fix("plain.com"))
    val verifier = new FixedHostNameVerifier
    // verify returns normally when it accepts the name and throws SSLException when it rejects it;
    // the third argument is null here.
    verifier.verify("foo.bar.appspot.com/path", Array("*.appspot.com"), null)
    verifier.verify("www.appspot.com", Array("*.appspot.com"), null)
    assertThrows(classOf[SSLException], () => verifier.verify("foo.bar.example.com", Array("*.appspot.com"), null))
  }

  @Test def registersTheVerifierForHttps(): Unit = {
    val client = new DefaultHttpClient()
    WildcardFixForApacheCommonsHttpClient(client)
    val scheme = client.getConnectionManager.getSchemeRegistry.getScheme("https")
    assertEquals(443, scheme.getDefaultPort)
    // The default port stays 443; only the socket factory's verifier is replaced.
    val factory = scheme.getSchemeSocketFactory.asInstanceOf[org.apache.http.conn.ssl.SSLSocketFactory]
    assertTrue(factory.getHostnameVerifier.isInstanceOf[FixedHostNameVerifier])
  }
}
