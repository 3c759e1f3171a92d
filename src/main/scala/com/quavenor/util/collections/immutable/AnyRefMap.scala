package com.quavenor.util.collections.immutable

import scala.collection.{GenTraversableOnce, mutable}
import scala.collection.immutable.Map
import scala.collection.mutable.Builder

/**
 * An immutable wrapper around a [[scala.collection.mutable.AnyRefMap]].
 *
 * The performance characteristics are similar to the mutable AnyRefMap, this just
 * adds an immutable interface to it.
 *
 * Use this class when you need a immutable map for performance reasons.
 *
 * @param underlying The underlying mutable [[scala.collection.mutable.AnyRefMap]]
 * @tparam K Type of keys
 * @tparam V Type of values
 */
class AnyRefMap[K <: AnyRef, V](private[this] val underlying: mutable.AnyRefMap[K, V]) extends Map[K, V] {

  /** Retrieves the value associated with a key */
  def get(key: K) = underlying.get(key)

  /** Creates a new iterator over all key/value pairs of this map. */
  def iterator: Iterator[(K, V)] = underlying.iterator

  /** Adds a key/value pair to this map, returning a new map. */
  override def +[V1 >: V](kv: (K, V1)): Map[K, V1] = new AnyRefMap(underlying + kv)

  /** Concatenates this map with the given elements, returning a new map that has them all. */
  override def ++[V1 >: V](xs: GenTraversableOnce[(K, V1)]): scala.collection.immutable.Map[K, V1] =
    // The mutable ++ must yield a mutable.AnyRefMap for the constructor to accept it.
    new AnyRefMap(underlying ++ xs)

  /** Removes a key from this map, returning a new map. */
  override def -(key: K): Map[K, V] = new AnyRefMap(underlying - key)
}

object AnyRefMap {

  /**
   * Each result() shares this builder's live mutable map, with no copy taken.
   */
  private[this] class ImmutableAnyRefMapBuilder[K <: AnyRef, V] extends Builder[(K, V), AnyRefMap[K, V]] {

    private[this] var elems = mutable.AnyRefMap.empty[K, V]

    override def +=(entry: (K, V)): ImmutableAnyRefMapBuilder.this.type = {
      elems += entry
      this
    }

    /**
     * Swaps in a fresh map rather than clearing the old one, so a map already returned by result()
     * keeps its entries.
     */
    override def clear() = {
      elems = mutable.AnyRefMap.empty[K, V]
    }

    override def result(): AnyRefMap[K, V] = {
      new AnyRefMap(elems)
    }
  }

  /** Creates a builder for immutable AnyRefMaps. */
  def newBuilder[A <: AnyRef, B]: mutable.Builder[(A, B), Map[A, B]] =
    // Typed as a plain Map builder, so callers never see the AnyRefMap type.
    new ImmutableAnyRefMapBuilder[A, B]

  /**
   * Each call wraps a freshly allocated mutable map.
   */
  def empty[A <: AnyRef, B]: Map[A, B] = new AnyRefMap[A, B](mutable.AnyRefMap.empty[A, B])
}
