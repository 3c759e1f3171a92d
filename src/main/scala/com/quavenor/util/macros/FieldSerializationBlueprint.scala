/*
 * Records how one source property is serialized, with an optional output name and converter class.
 */
package com.quavenor.util.macros

import SerializationGuideDSL._

case class FieldSerializationBlueprint(from: SourcePropertyName, withName: Option[String], serializer: Option[Class[_ <: Converter]]) {
  def ~(otherBlueprint: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = Set(this, otherBlueprint)

  override def equals(obj: scala.Any): Boolean = obj match {
    // Only the source property counts, so a Set keeps one blueprint per property.
    case bp: FieldSerializationBlueprint => bp.from == from
    case _ => false
  }

  override def hashCode(): Int = from.hashCode()
}
