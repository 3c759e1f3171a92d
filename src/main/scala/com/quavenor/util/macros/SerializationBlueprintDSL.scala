/*
 * Builds a field blueprint for one model property name, turning that name into a source property
 * through the implicit translator in scope.
 */
package com.quavenor.util.macros

import SerializationGuideDSL._

case class SerializationBlueprintDSL(modelName: String) {
  /**
   * Every overload delegates here; the output name and converter stay as given, each None when
   * omitted.
   */
  def use(name: Option[String], serializer: Option[Class[_ <: Converter]])(implicit translator: SourcePropertyNameTranslator):FieldSerializationBlueprint = FieldSerializationBlueprint(translator.translate(modelName), name, serializer)

  def use(name: String)(implicit translator: SourcePropertyNameTranslator): FieldSerializationBlueprint = use(Some(name), None)
  def use(serializer: Class[_ <: Converter])(implicit translator: SourcePropertyNameTranslator): FieldSerializationBlueprint = use(None, Some(serializer))
  def use(name: String, serializer: Class[_ <: Converter])(implicit translator: SourcePropertyNameTranslator): FieldSerializationBlueprint = use(Some(name), Some(serializer))
}
