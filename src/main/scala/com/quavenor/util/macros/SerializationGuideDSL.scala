/*
 * Implicits lift a lone blueprint into a Set and let ~ append blueprints, so a ~ b ~ c yields one
 * Set.
 */
package com.quavenor.util.macros

object SerializationGuideDSL {
  implicit def blueprint2set(blueprint: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = Set(blueprint)

  implicit class SerializationBluePrintAggregate(blueprints: Set[FieldSerializationBlueprint]) {
    def ~(otherBlueprint: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = blueprints + otherBlueprint
  }
}
