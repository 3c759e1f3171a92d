/*
 * Describes a source property by its name plus method, password and internal flags.
 */
package com.quavenor.util.macros

import SerializationGuideDSL._

trait SourcePropertyName {
  def name: String

  def isMethod: Boolean

  def isPassword: Boolean

  def isInternal: Boolean
}
