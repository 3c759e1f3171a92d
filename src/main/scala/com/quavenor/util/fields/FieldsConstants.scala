/*
 * Holds four underscore-prefixed field name strings shared as named constants.
 */
package com.quavenor.util.fields

object FieldsConstants {

  val SiemCarveFileSize = "_siemCarveFileSize"
  val SiemCarveLocator = "_siemCarveLocator"
  val SumoDeployment = "_sumoDeployment"
  val SkipTimestampParsing = "_skipTimestampParsing"

}
