/*
 * Checks user-supplied strings: whether one is a usable date-format pattern (or the word "epoch"),
 * and whether a regex compiles with capture groups present or absent as required. Regex checks
 * return one of a sealed set of result objects, whose toString carries the message to show and
 * whose isSuccess tells pass from fail.
 */
package com.quavenor.util.collector

import java.text.SimpleDateFormat
import java.util.regex.Pattern

import scala.util.Try

object StringValidators {

  def isValidTimestamp(string: String): Boolean = {
    // The SimpleDateFormat constructor throws on an illegal pattern, so a successful Try means the
    // pattern is accepted.
    string == "epoch" || Try(new SimpleDateFormat(string)).isSuccess
  }

  sealed abstract class RegexValidationResult {

    /**
     * Only ValidRegex overrides this to true.
     */
    def isSuccess: Boolean = false
  }

  object InvalidRegex extends RegexValidationResult {

    override def toString: String = "InvalidRegex"
  }

  object MismatchingGroupCount extends RegexValidationResult {

    override def toString: String = "The filter expression you entered has no " +
      "match groups. Mask and Hash filter expressions require mask groups that are enclosed in parenthesis. " +
      "eg: ssn=(\\d{3}-\\d{2}-\\d{4}))."
  }

  object InvalidWholeLineMatch extends RegexValidationResult {

    override def toString: String = "The filter expression you entered will hash or mask the whole line."
  }

  object InvalidHashOrMaskRegex extends RegexValidationResult {

    override def toString: String =
      "Mask and Hash filter expressions cannot have a .* at the start or end of the expression."
  }

  object ValidRegex extends RegexValidationResult {
    override def isSuccess: Boolean = true
  }

  /*
   * Checks if the regex is valid
   *
   * If expectedHasGroups is defined, the regex must have groups exactly when it is true,
   * otherwise MismatchingGroupCount is returned.
   */
  def validateRegex(string: String, expectedHasGroups: Option[Boolean] = None): RegexValidationResult = {
    try {
      val r = Pattern.compile(string)
      // groupCount counts the pattern's capturing groups whatever the input, e.g. "ssn=(\\d+)"
      // gives 1, so actualHasGroups is true.
      val actualHasGroups: Boolean = r.matcher("").groupCount != 0
      // None never mismatches, while Some(true) with zero groups yields MismatchingGroupCount.
      if (expectedHasGroups.exists(_ != actualHasGroups))
        MismatchingGroupCount
      else
        ValidRegex
    } catch {
      // A pattern that fails to compile throws here and maps to InvalidRegex.
      case _: Exception =>
        InvalidRegex
    }
  }
}
