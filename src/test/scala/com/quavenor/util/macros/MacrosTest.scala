/*
 * Checks that field serialization blueprints are built from field selections, with an implicit
 * translator that turns each selected field's name into a Source. Blueprints combined with ~ form
 * a set.
 */
package com.quavenor.util.macros

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import SerializationGuideDSL._

case class Account(name: String, secret: String)

case class Source(name: String) extends SourcePropertyName {
  def isMethod = false
  /**
   * Only the field named "secret" counts as a password.
   */
  def isPassword: Boolean = name == "secret"
  def isInternal = false
}

class MacrosTest {
  private implicit val translator: SourcePropertyNameTranslator = new SourcePropertyNameTranslator {
    def translate(name: String): SourcePropertyName = Source(name)
  }

  @Test def blueprintFromASelectedField(): Unit = {
    val account = Account("n", "s")
    // The name field is selected twice; only the first rename, "displayName", is kept, so the set
    // holds two blueprints.
    val blueprints = Macros.whenSerializing(account.name).use("displayName") ~
      Macros.whenSerializing(account.secret).use(classOf[Converter]) ~
      Macros.whenSerializing(account.name).use("again")
    assertEquals(Set(FieldSerializationBlueprint(Source("name"), Some("displayName"), None),
      FieldSerializationBlueprint(Source("secret"), None, Some(classOf[Converter]))), blueprints)
    assertEquals(Some("displayName"), blueprints.find(_.from == Source("name")).get.withName)
    // Converter returns null for null input.
    assertEquals(null, new Converter()(null))
  }
}
