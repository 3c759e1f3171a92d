/*
 * Expands a field selection such as model.name at compile time into a SerializationBlueprintDSL
 * built from the string literal "name"; any expression not shaped like a selection aborts the
 * expansion.
 */
package com.quavenor.util.macros

import scala.language.experimental.macros

object Macros {

  /**
   * The blueprint for the field selected by something, e.g. whenSerializing(model.name).
   */
  def whenSerializing[T](something: T): SerializationBlueprintDSL = macro whenSerializing_impl[T]

  def whenSerializing_impl[T: c.WeakTypeTag](c: scala.reflect.macros.whitebox.Context)(something: c.Expr[T]):
      c.universe.Expr[SerializationBlueprintDSL] = {
    import c.universe._

    something match {
      case Expr(Select(_, field_name)) =>  // Extract 'field_name' from x.field_name
        // decodedName turns an encoded operator name back into its source spelling, so the literal
        // matches what was written.
        val fieldName = field_name.toTermName.decodedName.toString
        val fieldLiteral = Literal(Constant(fieldName))

        c.universe.reify {
          SerializationBlueprintDSL.apply(c.Expr[String](fieldLiteral).splice)
        }
      case _ =>
        throw new IllegalArgumentException(s"$something does not match Select(x, field_name) AST")
    }
  }
}
