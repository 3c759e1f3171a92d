/*
 * Creates a new CacheBuilder, cast unchecked to the caller's key and value types.
 */
package com.google.common.cache

object CacheBuilderFactory {
  def apply[K, V]() = {
    CacheBuilder.newBuilder.asInstanceOf[CacheBuilder[K, V]]
  }
}
