/*
 * Reads classpath text resources into sets of trimmed, non-blank lines and lazily merges two such
 * resources into one module set, computed on first access.
 */
package com.quavenor.util.modules

import java.io.InputStream
import java.util.Scanner

object ModuleSet {
  lazy val modules = ResourceFileSet.read("/gradle-modules.txt") ++ ResourceFileSet.read("/subrepositories.txt")
  lazy val moduleArray = modules.toArray
}

object ResourceFileSet {
  def read(resource: String) = {
    val in: InputStream = getClass.getResourceAsStream(resource)
    // A missing resource fails here with IllegalArgumentException.
    require(in != null, "Could not find resource " + resource)
    val scanner = new Scanner(in)
    try {
      var lines = List[String]()
      while (scanner.hasNextLine) {
        lines :+= scanner.nextLine
      }
      // Building a Set drops duplicate lines and line order.
      lines.map(_.trim).filter(_.nonEmpty).toSet
    } finally {
      in.close
    }
  }
}
