package com.quavenor.util.scala.http

import org.apache.http.conn.scheme.Scheme
import org.apache.http.client.HttpClient
import org.apache.http.conn.ssl.SSLSocketFactory

/**
 * The Apache Commons HTTP client does not handle SSL certificates that are both wildcarded and multi-level. For
 * instance, *.appspot.com does not match a multi-level host name such as foo.bar.appspot.com.
 *
 * The [[FixedHostNameVerifier]] addresses this issue. This object registers it, through an https scheme on port 443,
 * with an HttpClient that has already been instantiated.
 */
object WildcardFixForApacheCommonsHttpClient {
  def apply(client: HttpClient) {
    val socketFactory = SSLSocketFactory.getSocketFactory
    socketFactory.setHostnameVerifier(new FixedHostNameVerifier)
    val scheme = new Scheme("https", 443, socketFactory)
    // Registering under the name "https" replaces the client's existing https scheme, so all later
    // https requests through this client use the fixed verifier.
    client.getConnectionManager.getSchemeRegistry.register(scheme)
  }
}
