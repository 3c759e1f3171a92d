/*
 * Holds the limits, error kinds and result type for key-value extraction, plus helpers that turn
 * recorded problems into readable text. Wrapper chains steps: each step returns new content and at
 * most one (error kind, count) finding, and map prepends that finding to the list built so far, so
 * the newest comes first. The two formatters read that list with the same limits to build either a
 * warning with a prefix or a plain error message. Both return None when the list is empty.
 */
package com.quavenor.util

class KeyValueExtractionException(message: String) extends Exception(message)

import com.quavenor.util.KvErrorType.ErrorType

case class KvExtractorLimitsParameter(maxNumberOfKvps: Option[Int] = None,
                                      maxKeyLength: Option[Int] = None,
                                      maxValueLength: Option[Int] = None,
                                      caseSensitive: Boolean = true)

object KvErrorType extends Enumeration {
  type ErrorType = Value
  val KeyLength, ValueLength, MaxPairExceeded, DuplicateKeys = Value
}

object KeyValueExtractionException {
  /**
   * Each (kind, count) entry becomes one sentence that quotes the matching limit, and the
   * sentences are joined with spaces after the prefix. For example, prefix "Warn: " with
   * [(KeyLength, 2)] and maxKeyLength Some(10) gives "Warn: 2 key-value pairs are dropped as their
   * keys are exceeding max value length 10."
   */
  def KvErrorsToWarningString(prefix: String, errors: List[(ErrorType, Int)], constraint: KvExtractorLimitsParameter): Option[String] = {
    if (errors.nonEmpty) {
      Some(errors.map(error => {
        error._1 match {
          case KvErrorType.KeyLength =>
            error._2 + " key-value pairs are dropped as " +
              s"their keys are exceeding max value length ${constraint.maxKeyLength.getOrElse("")}."
          case KvErrorType.ValueLength =>
            error._2 + " key-value pairs are dropped as " +
              s"their values are exceeding max value length ${constraint.maxValueLength.getOrElse("")}."
          case KvErrorType.MaxPairExceeded =>
            error._2 + " key-value pairs are dropped " +
              s"as they are exceeding maximum key-value pair number limit ${constraint.maxNumberOfKvps.getOrElse("")}."
          case KvErrorType.DuplicateKeys => error._2 + " duplicate keys found."
          case _ => error._2 + s" ${KvErrorType.DuplicateKeys} error found."
        }
      }).mkString(prefix, " ", ""))
    }
    else None
  }

  /**
   * Uses the same per-kind mapping as the warning builder, but with no prefix, and it calls the
   * pairs invalid rather than dropped.
   */
  def KvErrorsToErrorString(errors: List[(ErrorType, Int)], constraint: KvExtractorLimitsParameter): Option[String] = {
    if (errors.nonEmpty) {
      Some(errors.map(error => {
        error._1 match {
          case KvErrorType.KeyLength =>
            error._2 + " invalid key-value pairs as " +
              s"their keys are exceeding max value length ${constraint.maxKeyLength.getOrElse("")}."
          case KvErrorType.ValueLength =>
            error._2 + " invalid key-value pairs as " +
              s"their values are exceeding max value length ${constraint.maxValueLength.getOrElse("")}."
          case KvErrorType.MaxPairExceeded =>
            error._2 + " invalid key-value pairs as " +
              s"they are exceeding maximum key-value pair number limit ${constraint.maxNumberOfKvps.getOrElse("")}."
          case KvErrorType.DuplicateKeys => error._2 + " duplicate keys found."
          case _ => error._2 + s" ${error._1} error found in key-value pair."
        }
      }).mkString(" "))
    }
    else None
  }
}

case class KvExtractionResult[A](content: A, validationResults: List[(ErrorType, Int)] = List.empty)

/**
 * A single step can report at most one finding, so this is an Option rather than a list.
 */
private case class ContentAndValidation[A](content: A, validationResults: Option[(ErrorType, Int)] = None)

case class Wrapper[A](accum: KvExtractionResult[A]) {
  /**
   * If the list so far is [(ValueLength, 1)] and f reports (DuplicateKeys, 3), the result is
   * [(DuplicateKeys, 3), (ValueLength, 1)]. A step that returns None keeps the list unchanged.
   */
  def map[B](f: A => ContentAndValidation[B]): Wrapper[B] = {
    val out = f(accum.content)

    // prepend the new validation result, if any, to the accumulated ones
    val mergeValidationResults = out.validationResults.map(_ :: accum.validationResults).getOrElse(accum.validationResults)

    new Wrapper[B](KvExtractionResult[B](out.content, mergeValidationResults))
  }
}
