/*
 * Writes the stack traces of all live threads to a file, one block per thread: a quoted name line
 * with its id and state, one line per frame, then a blank line. ensureDirAndFileExist can be
 * called first to create the directory and an empty file.
 */
package com.quavenor.util.log

import java.io.{File, FileWriter, PrintWriter}
import java.util.Date

import com.netflix.config.scala.DynamicBooleanProperty

import scala.jdk.CollectionConverters._

object ThreadDumper {
  def ensureDirAndFileExist(dir: String, file: String): Unit = {
    new File(dir).mkdirs()
    // createNewFile leaves a file that already exists untouched.
    new File(file).createNewFile()
  }

  /**
   * Appends the stack of every live thread to the file, under a timestamp line when withTimestamp
   * is on.
   */
  def printThreadDumpsToFile(file: String, withTimestamp: DynamicBooleanProperty): Unit = {
    // Opened in append mode, so each dump adds to the earlier ones rather than replacing them.
    val out = new PrintWriter(new FileWriter(file, true))
    try {
      if (withTimestamp.get()) out.println("Thread dump at " + new Date())
      Thread.getAllStackTraces.asScala.foreach { case (thread, stack) =>
        out.println("\"" + thread.getName + "\" id=" + thread.getId + " " + thread.getState)
        stack.foreach(frame => out.println("\tat " + frame))
        out.println()
      }
    } finally {
      out.close()
    }
  }
}
