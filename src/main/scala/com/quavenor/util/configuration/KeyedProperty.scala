package com.quavenor.util.configuration

import com.netflix.config.scala.{DynamicBooleanProperty, DynamicProperties}
import com.quavenor.util.sugar.LazyValWithTimeout
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.types.CustomerId
import com.quavenor.util.log.Logging

import scala.util.control.NonFatal

object KeyedProperty extends DynamicProperties {
  /**
   * Any character other than letters, digits, '.', '_', ':', '*' or '-' becomes '_', so key "my
   * index" looks up "base.my_index". Different keys can collapse to the same name: "a b" and "a/b"
   * both become "a_b".
   */
  private val illegalCharsRegex = "[^A-Za-z0-9._:*-]".r

  def withNoDefault[T](baseProperty: String, globalOk: Boolean = true)(implicit codec: Codec[T]) =
    // A blank value for a keyed name resolves to None and stops the search, so it hides the global
    // value rather than falling through to it.
    new KeyedProperty[Option[T]](baseProperty, None, globalOk)(optionCodec(codec))

  /**
   * Whether to use the [[PropertyResolutionCache]] when resolving values.
   */
  val enableCacheProp: DynamicBooleanProperty = dynamicBooleanProperty("keyed.property.cache.enable", true)
  /**
   * The flag is reread at most once a minute, so toggling it takes up to a minute to affect
   * lookups.
   */
  val enableCache = new LazyValWithTimeout(1.minutesAsMs, () => enableCacheProp.get)

  /**
   * Given a base property, a list of keys to filter on, and a flag for global lookup, return a list of
   * expanded properties to check, in order of highest precedence to lowest precedence. If globalOk is false, we
   * will only be looking for per-key values and ignore the default (global) value.
   *
   * @param baseProperty Base property
   * @param keys Keys, in decreasing order of priority
   * @param globalOk Whether a global value should be returned
   *
   * @return Sequence of properties to check for values
   */
  private def expandedProperties(baseProperty: String, keys: Seq[String], globalOk: Boolean) = {
    // Pre-sanitize property names
    keys.view.map { key => s"$baseProperty.${sanitize(key)}" } ++
      (if (globalOk) baseProperty :: Nil else Nil)
  }

  private def sanitize(key: String): String = {
    if (illegalCharsRegex.findFirstMatchIn(key).isEmpty) {
      // No illegal chars
      key
    } else {
      //replace illegal chars with underscore
      key.replaceAll(illegalCharsRegex.regex, "_")
    }
  }

  case class KeyedPropertyParams(keys: Seq[String])

  object KeyedPropertyParams {
    val empty = KeyedPropertyParams(Nil)
  }

  trait Codec[T] {
    def serialize(value: T): String
    def deserialize(str: String): T
  }

  trait BaseCodec[T] extends Codec[T]

  trait WrapperCodec[T] extends Codec[T]

  implicit object BooleanCodec extends BaseCodec[Boolean] {
    override def serialize(value: Boolean): String = value.toString

    /**
     * Accepts "true" or "false" in any letter case and throws on anything else.
     */
    override def deserialize(str: String): Boolean = str.toBoolean
  }

  implicit object StringCodec extends BaseCodec[String] {
    override def serialize(value: String): String = value

    override def deserialize(str: String): String = str
  }

  implicit object IntCodec extends BaseCodec[Int] {
    override def serialize(value: Int): String = value.toString

    override def deserialize(str: String): Int = str.toInt
  }

  implicit object LongCodec extends BaseCodec[Long] {
    override def serialize(value: Long): String = value.toString

    override def deserialize(str: String): Long = str.toLong
  }

  implicit object DoubleCodec extends BaseCodec[Double] {
    override def serialize(value: Double): String = value.toString

    override def deserialize(str: String): Double = str.toDouble
  }

  implicit object FloatCodec extends BaseCodec[Float] {
    override def serialize(value: Float): String = value.toString

    override def deserialize(str: String): Float = str.toFloat
  }

  implicit object CustomerIdCodec extends BaseCodec[CustomerId] {
    override def serialize(value: CustomerId): String = value.hexString

    override def deserialize(str: String): CustomerId = CustomerId(str)
  }

  // Codecs for wrapper types
  implicit def listCodec[T](implicit innerCodec: BaseCodec[T]) = new WrapperCodec[List[T]] {
    // TODO: need to escape commas.
    override def serialize(value: List[T]): String = value.map(innerCodec.serialize(_)).mkString(",")

    override def deserialize(str: String): List[T] =
      // An empty or blank value splits into one empty element, so it never yields an empty list;
      // for numeric inner types that element throws.
      str.trim.split(",").map(_.trim).map(innerCodec.deserialize).toList
  }

  implicit def setCodec[T](implicit innerCodec: BaseCodec[T]) = new WrapperCodec[Set[T]] {
    // TODO: need to escape commas.
    override def serialize(value: Set[T]): String = value.map(innerCodec.serialize(_)).mkString(",")

    override def deserialize(str: String): Set[T] =
      // Repeated elements collapse into one.
      str.trim.split(",").map(_.trim).map(innerCodec.deserialize).toSet
  }

  implicit def mapCodec[K, V](implicit keyCodec: BaseCodec[K], valueCodec: BaseCodec[V]): Codec[Map[K, V]] =
    new WrapperCodec[Map[K, V]] {
      // TODO: need to escape commas/arrows.
      override def serialize(obj: Map[K, V]): String =
        obj.map(kv => s"${kv._1} -> ${kv._2}").mkString(",")

      override def deserialize(str: String): Map[K, V] = {
        str.trim.split(",").map(_.trim).map {
          kvPair =>
            // Example: "a -> 1, b -> 2" gives Map(a -> 1, b -> 2). A pair without "->" makes
            // split(1) throw. Segments after a second "->" are ignored. A repeated key keeps its
            // last value.
            val split = kvPair.split("->")

            val key = keyCodec.deserialize(split(0).trim)
            val value = valueCodec.deserialize(split(1).trim)

            key -> value
        }.toMap
      }
    }

  // Codecs for Option, which differ from regular wrapper types in that they support an empty value
  implicit def optionCodec[T](implicit innerCodec: Codec[T]) = new Codec[Option[T]] {
    override def serialize(value: Option[T]): String = value map  {innerCodec.serialize(_)} getOrElse("")

    override def deserialize(str: String): Option[T] =
      // A whitespace-only value counts as empty and gives None.
      if (str.trim.length > 0) {
        Some(innerCodec.deserialize(str))
      } else {
        None
      }
  }
}

/**
 * Represents a property that can be overwritten per key (customer, index name, etc). For example,
 * a property foo can be overwritten for customer 123 by creating:
 *
 * foo.123
 *
 * Either way the original property is still being looked up dynamically, so it can be changed later.
 *
 * The property values can be any type for which we have a [[Codec]] implementation defined.
 *
 * @param baseProperty Name of the default property to use when no overrides are present
 * @param default Fallback value to use if the property is not set to any value
 * @param globalOk Whether a global default is allowed
 */
case class KeyedProperty[T](baseProperty: String, default: T, globalOk: Boolean = true)
                           (implicit codec: KeyedProperty.Codec[T]) extends SumoDynamicProperty[T] with DynamicProperties with Logging {
  import KeyedProperty.{KeyedPropertyParams, expandedProperties}

  prefix(s"baseProperty=$baseProperty")

  private val cache = new PropertyResolutionCache[KeyedPropertyParams, T](
      baseProperty, { case (_, params: KeyedPropertyParams) => resolve(params) }, KeyedPropertyParams(Nil))

  def get(): T = get(KeyedPropertyParams.empty)

  def get(keys: String*): T = get(KeyedPropertyParams(keys))

  def get(params: KeyedPropertyParams): T = {
    if (KeyedProperty.enableCache()) {
      // The default is applied after resolution, so resolve and the cache only ever hold Option
      // values.
      cache.getOrLoad(params).getOrElse(default)
    } else {
      resolve(params).getOrElse(default)
    }
  }

  def apply(): T = get()

  def apply(keys: String*): T = get(keys: _*)

  def apply(params: KeyedPropertyParams): T = get(params)

  def resetCache() = cache.resetCache()

  /**
   * Resolves the desired property in the context of the provided [[KeyedPropertyParams]],
   * returning the corresponding value if found and None otherwise.
   *
   * The value to be returned is selected on the basis of the precedence order. The sequence of
   * keys in the params are interpreted as a precedence list of keys then global default,
   * where the keys earliest in the sequence have the highest precedence.
   * For example, the below is the precedence with the params: a, b.
   *
   * baseProperty.a
   * baseProperty.b
   * baseProperty
   *
   * Note that if the [[KeyedProperty]] is created with a globalOk equal to false,
   * then the base property itself is not checked.
   *
   * Values that fail to deserialize are skipped.
   *
   * @param params Provided lookup context
   *
   * @return The requested property, if found, and None otherwise
   */
  private def resolve(params: KeyedPropertyParams): Option[T] = {
    // With keys a, b the candidates are base.a, base.b, then base (only if globalOk). The first
    // one that is set and deserializes wins; a set but unparsable value is skipped and the search
    // moves on.
    expandedProperties(baseProperty, params.keys, globalOk).
      // At this point Seq(String) for Archaius property strings.
      flatMap { prop =>
      // The view is lazy, so properties after the first match are not looked up
      Option(dynamicStringProperty(prop, null : String).get()).
        flatMap { x => tryDeserialize(prop, x) }
    }.

      // Now Seq(T). Take the first defined.
      headOption
  }

  private def tryDeserialize(propName: String, propValue: String): Option[T] = {
    try {
      Some(codec.deserialize(propValue))
    } catch {
      // Only non-fatal errors are swallowed, so a bad value falls through to lower-precedence
      // names instead of failing the lookup.
      case NonFatal(e) => {
        warn(e, s"Failed to deserialize property value $propValue for property $propName")
        None
      }
    }
  }
}
