/*
 * Finds a port that can currently be bound by trying random ports until one succeeds; both the
 * trait and RandomPortGenerator delegate to the RandomPort object.
 */
package com.quavenor.util

import java.io.IOException
import java.net.{BindException, ServerSocket}

trait RandomPortTrait {
  def findFreePort = RandomPort.findFreePort
}

class RandomPortGenerator extends RandomPortTrait

object RandomPort {
  def findFreePort: Int = {
    // pick random ports in [1024, 65535) until one can be bound
    var retry = false
    var result = -1
    do {
      // nextInt(64511) returns 0 to 64510, so the port ranges from 1024 to 65534.
      result = new java.util.Random().nextInt(64511) + 1024
      var socket: ServerSocket = null
      try {
        socket = new ServerSocket(result)
        retry = false
      } catch {
        case e: BindException =>
          retry = true
        case _: IOException =>
      } finally {
        // The probe socket is closed before the port is returned, so the caller can bind it.
        if (socket != null && socket.isBound) {
          try {
            socket.close()
          } catch {
            case _: IOException =>
          }
        }
      }
    } while (retry)
    result
  }
}
