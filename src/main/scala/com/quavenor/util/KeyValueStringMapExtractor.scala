package com.quavenor.util

import com.quavenor.util.log.Logging

object KeyValueStringMapExtractor extends Logging {

  /**
    * Extracts key/value pairs from a comma separated string of key=value tokens.
    *
    * @param input               - String to extract key/value pairs from
    * @param useLegacyExtraction - If this option is set true then the legacy extraction is used,
    *                              without any validations or limits.
    */
  def extract(input: String, useLegacyExtraction: Boolean = false) = {
    if (useLegacyExtraction) extractKvpLegacy(input).content
    else extractWithLimits(Left(input), KvExtractorLimitsParameter()).content
  }

  /**
    *
    * @param input  - Either a string to split into key/value pairs or an already built map
    * @param limits - limits on max kvp per event, key and value length and case [in]sensitivity.
    */
  def extractWithLimits(input: Either[String, Map[String, String]], limits: KvExtractorLimitsParameter = KvExtractorLimitsParameter())
  : KvExtractionResult[Map[String, String]] = {
    try {
      val splitLogic: Array[(String, String)] => ContentAndValidation[Array[(String, String)]] = dropKvWithExceedingLength(limits.maxKeyLength, isKey = true)(_)
      val valueLengthValidatorLogic: Array[(String, String)] => ContentAndValidation[Array[(String, String)]] = dropKvWithExceedingLength(limits.maxValueLength, isKey = false)(_)
      val maxKVPValidatorLogic: Array[(String, String)] => ContentAndValidation[Array[(String, String)]] = dropExtraKvp(limits.maxNumberOfKvps)(_)
      val duplicateCheckLogic: Array[(String, String)] => ContentAndValidation[Map[String, String]] = kvPairToMapWithDupCheck(limits.caseSensitive)(_)

      // Order matters: both length filters run before the count limit, so only surviving pairs
      // count toward maxNumberOfKvps, and duplicates are judged only among pairs that were kept.
      val result = new Wrapper(KvExtractionResult(input))
        .map(splitStrToKvps)
        .map(splitLogic)
        .map(valueLengthValidatorLogic)
        .map(maxKVPValidatorLogic)
        .map(duplicateCheckLogic).accum

      KvExtractionResult(result.content, result.validationResults.reverse)
    } catch {
      // Any failure, including a malformed token, surfaces only as KeyValueExtractionException
      // carrying the original message.
      case e: Exception =>
        error(e, "Error while validating KV Map")
        throw new KeyValueExtractionException(e.getMessage)
    }
  }

  /**
    * This function is used where we get Map[String, String] and want to apply limits to it
    *
    * @param input  : Input KVP map
    * @param limits : Validation limits
    */
  def applyLimitsOnInputKvpMap(input: Map[String, String], limits: KvExtractorLimitsParameter): KvExtractionResult[Map[String, String]] = {
    // An empty map returns at once with no validation results.
    if(input.isEmpty) KvExtractionResult(Map[String, String]())
    else extractWithLimits(Right(input), limits)
  }

  private val caseInsensitiveOrdering = new Ordering[String] {
    def compare(x: String, y: String): Int = x.compareToIgnoreCase(y)
  }

  // Splits on ',' and '=' without any validation; a token without '=' fails on the missing value
  private[util] def extractKvpLegacy(input: String): KvExtractionResult[Map[String, String]] =
    KvExtractionResult(input
      .split(",")
      .map(_.split("="))
      .map(s => s(0) -> s(1))
      .toMap)

  private def splitStrToKvps(input: Either[String, Map[String, String]]):
  ContentAndValidation[Array[(String, String)]] = {
    input match {
      case Left(str) =>
        // The limit of 2 keeps any further '=' inside the value, so "a=b=c" gives ("a", "b=c").
        // Java's split also drops trailing empty tokens, so "a=1,," yields one pair, while an
        // empty input still fails as a key with no value.
        ContentAndValidation(str.split(",")
          .map(_.split("=", 2)).map(validateAndGetKvp), None)
      case Right(map) => ContentAndValidation(map.toArray)
    }
  }

  private def dropKvWithExceedingLength(maxLength: Option[Int], isKey: Boolean)(kvPairs: Array[(String, String)])
  : ContentAndValidation[Array[(String, String)]] = {
    if (maxLength.nonEmpty) {
      val result = kvPairs.filter { kv =>
        val str = if (isKey) {
          kv._1
        } else {
          kv._2
        }
        // The limit is inclusive; with a limit of 3, "abc" stays and "abcd" is dropped.
        str.length <= maxLength.get
      }

      if (result.length < kvPairs.length) {
        ContentAndValidation(result,
          Some(if (isKey) KvErrorType.KeyLength else KvErrorType.ValueLength, kvPairs.length - result.length))
      } else {
        ContentAndValidation(result)
      }
    } else ContentAndValidation(kvPairs)
  }

  private def dropExtraKvp(maxKVPs: Option[Int])(kvpArr: Array[(String, String)])
  : ContentAndValidation[Array[(String, String)]] = {
    if (maxKVPs.nonEmpty && kvpArr.length > maxKVPs.get) {
      // Keeps the first pairs in input order; with 5 pairs and a limit of 3, two are dropped and 2
      // is reported.
      ContentAndValidation(kvpArr.take(maxKVPs.get),
        Some((KvErrorType.MaxPairExceeded, kvpArr.length - maxKVPs.get)))
    } else ContentAndValidation(kvpArr)
  }

  private def kvPairToMapWithDupCheck(caseSensitive: Boolean)(kvpArr: Array[(String, String)]):
  ContentAndValidation[Map[String, String]] = {
    // toMap keeps the last value for a repeated key. The case-insensitive TreeMap merges keys
    // differing only in case, so "A=1,a=2" gives one entry and a DuplicateKeys count of 1.
    val result = if(caseSensitive) kvpArr.toMap
    else _root_.scala.collection.immutable.TreeMap(kvpArr:_*)(caseInsensitiveOrdering)
    if (kvpArr.length == result.size) ContentAndValidation(result)
    else ContentAndValidation(result,
      Some(KvErrorType.DuplicateKeys, kvpArr.length - result.size))
  }

  // Expects exactly a key and a value token; returns both trimmed
  private def validateAndGetKvp(tokens: Array[String]) = {
    if (tokens.isEmpty) throw new Exception("Empty tokens found")
    else if (tokens.length > 2) throw new Exception("More than one '=' founds between tokens " + tokens.mkString("="))
    else if(tokens.length == 1) throw new Exception("Empty value for key: " + tokens.head)
    else {
      val (key, value) = (tokens(0), tokens(1))
      val trimmedKey = key.trim
      if (trimmedKey == "")
        throw new KeyValueExtractionException("Key can not be empty or empty space")
      trimmedKey -> value.trim
    }
  }
}
