package com.quavenor.util.scala

import java.util.Random
import com.quavenor.util.Util._
import java.net.{BindException, ServerSocket}
import java.io.IOException

trait RandomPortTrait {
  // Find a free port by binding to a random port,
  // then release it again so it's free for the caller.
  def findFreePort = {
    var retry: Boolean = false
    var result: Int = -1

    do {
      // Range is 1024 to 65534, skipping the privileged ports below 1024.
      result = new Random().nextInt(64511) + 1024

      var socket: ServerSocket = null
      try {
        socket = new ServerSocket(result)
        retry = false
      } catch {
        // BindException is an IOException, so this case must stay first.
        case e: BindException => retry = true // Port in use, retry!
        // Ends the loop as well, returning this port even though it was not opened.
        case ioe: IOException => noop // Something else is wrong, bail!
      } finally {
        if (socket != null && socket.isBound) {
          try {
            socket.close()
          } catch {
            case e: IOException => noop
          }
        }
      }
    } while (retry)
    result
  }
}

class RandomPortGenerator extends RandomPortTrait {}
