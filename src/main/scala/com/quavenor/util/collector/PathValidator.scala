package com.quavenor.util.collector

import java.util.regex.Pattern

import org.apache.commons.io.FilenameUtils

object PathValidator {
  val LinuxEscapeChar = '\\'

  implicit class StringPathMatchers(pathExpression: String) {


    private def prefix: String = FilenameUtils.getPrefix(pathExpression)

    val WindowsSeparatorRegex = Pattern.quote(String.valueOf('\\'))
    val LinuxSeparatorRegex = Pattern.quote(String.valueOf('/'))

    def isWindowsAbsolutePath: Boolean = {
      // The drive letter is optional and either slash counts. The second pattern accepts any
      // prefix starting with a backslash, such as a UNC prefix.
      prefix.matches(s"([A-Za-z]:)?($WindowsSeparatorRegex|$LinuxSeparatorRegex)") ||
        prefix.matches("""\\.*""")
    }

    def isLinuxAbsolutePath: Boolean = prefix == "/"

    def isAbsolutePath: Boolean = isWindowsAbsolutePath || isLinuxAbsolutePath

    def containsEscapedAsterisk: Boolean = {
      // Only Linux absolute paths are checked, because on Windows-style paths the backslash is the
      // separator, not an escape.
      pathExpression.isLinuxAbsolutePath && pathExpression.contains(s"$LinuxEscapeChar*")
    }

    def separator: String = {
      // assume separator '/' if the prefix ends with it (a linux absolute path, or a windows drive
      // path written with forward slashes), even if running on Windows
      // assume windows separator '\' otherwise, even if running on Linux
      (if (FilenameUtils.getPrefix(pathExpression).endsWith("/")) '/' else '\\').toString
    }

    def containsBadRecursiveAsterisk: Boolean = {
      // Splitting on the path's own separator lets Windows and Linux expressions both be segmented
      // correctly. Empty segments from doubled or leading separators are dropped.
      val segments = pathExpression.split(Pattern.quote(pathExpression.separator)).filter(_.nonEmpty)
      // A segment such as "log**" (length 5) is rejected, but a bare "**" segment (length 2)
      // passes.
      segments.exists(seg => seg.contains(DIR_RECURSIVE) && seg.length > 2)
    }
  }

  val DIR_RECURSIVE = "**"
}

/**
 * <p>Validate client input source path expression.
 */
object WildcardPathValidator {

  import PathValidator.{DIR_RECURSIVE, StringPathMatchers}

  /**
   * Validate client input source path expression
   *
   * @param pathExp     source path expression
   * @param isBlacklist true for blacklist, false otherwise
   */
  def validatePathExpression(pathExp: String, isBlacklist: Boolean = false) {
    // This must run first, since every later check calls extension methods on pathExp.
    if (pathExp == null || pathExp.trim.isEmpty) {
      throw new IllegalArgumentException(s"Can't be null or empty string: $pathExp")
    }

    // The trailing separator is judged by the path's own style, so "/var/log/" fails but
    // "/var/log\" does not.
    if (pathExp.endsWith(pathExp.separator)) {
      throw new IllegalArgumentException(s"Must point to files instead of directories: $pathExp")
    }

    // "**" is allowed for "file blacklist", which means ignore all files,
    // collector should remain idle but continue adding newly created folders
    if (!pathExp.isAbsolutePath && !(isBlacklist && pathExp == DIR_RECURSIVE)) {
      throw new IllegalArgumentException(s"Path expression must be absolute: $pathExp")
    }

    if (pathExp.containsEscapedAsterisk) {
      throw new IllegalArgumentException(s"* can't be part of the path name even if it is escaped: $pathExp")
    }

    if (pathExp.contains("***")) {
      throw new IllegalArgumentException(s"can't have more than 2 consecutive *: $pathExp")
    }

    if (pathExp.indexOf(DIR_RECURSIVE) != pathExp.lastIndexOf(DIR_RECURSIVE)) {
      throw new IllegalArgumentException(s"can't have more than one directory recursive indicator(**): $pathExp")
    }

    if (pathExp.containsBadRecursiveAsterisk) {
      throw new IllegalArgumentException("directory recursive indicator(**) should be used alone, can't " +
        "have \"log**\" or \"log**b\" or \"**log: \"" + pathExp)
    }
  }
}

/**
 * <p>Validate remote/input source path expression.
 */
object RemotePathValidator {

  def validatePathExpression(pathExp: String) {
    if (pathExp == null || pathExp.trim.isEmpty) {
      throw new IllegalArgumentException("Can't be null or empty string")
    }
    if (pathExp.contains("*")) {
      throw new IllegalArgumentException("Path must not contain wildcards '*'")
    }
  }
}
