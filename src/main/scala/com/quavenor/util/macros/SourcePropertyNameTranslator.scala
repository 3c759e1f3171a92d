/*
 * Maps a model property name to its source property description.
 */
package com.quavenor.util.macros

import SerializationGuideDSL._

trait SourcePropertyNameTranslator {
  def translate(name: String): SourcePropertyName
}
