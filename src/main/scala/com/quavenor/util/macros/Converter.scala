package com.quavenor.util.macros

/**
 * Conversion between property types.
 *
 * null-safe.
 */
class Converter {
  def apply(any: Any): Any = {
    // A null input comes back as null without calling applySafe, so overrides never need a null
    // check.
    Option(any).map(applySafe).orNull
  }

  def unapply(any: Any): Any = {
    Option(any).map(unapplySafe).orNull
  }

  /**
   * Takes an input property type and transforms it to s valid Autobus property. Will be called only with non-null values.
   *
   * @param any input value
   * @return serialization-ready value
   */
  protected def applySafe(any: Any): Any = any

  /**
   * Takes a deserialized type and transforms it to a model value. Will be called only with non-null values.
   */
  protected def unapplySafe(any: Any): Any = any
}
