package com.quavenor.util

/**
 * Runs a test's main object in a JVM of its own, for code that exits the JVM or changes it for
 * good.
 */
object ChildJvm {
  def run(main: Any, args: String*): Int = runIn(new java.io.File("."), main, args: _*)

  def runIn(dir: java.io.File, main: Any, args: String*): Int = {
    val command = Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      main.getClass.getName.stripSuffix("$")) ++ args
    new ProcessBuilder(command: _*).directory(dir).inheritIO().start().waitFor()
  }
}
