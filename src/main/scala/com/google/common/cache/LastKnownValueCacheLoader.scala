package com.google.common.cache

import java.util.concurrent.ConcurrentHashMap

import com.quavenor.util.log.Logging

/**
  * A CacheLoader that supports "last known value", i.e. if it fails to load a
  * new value due to an exception, it returns the last known value if that exists.
  *
  * @param loadExternal The function used to load a value from external storage.
  *                     If a key is found in external storage, the loading function
  *                     should return Some(value), otherwise it should return None.
  * @tparam K The type of the key.
  * @tparam V The type of the value.
  */
class LastKnownValueCacheLoader[K, V](loadExternal: K => Option[V])
    (implicit m: Manifest[V])
    extends CacheLoader[K, V]
    with Logging {

  private val lastKnownMap = new ConcurrentHashMap[K, V]
  private val valueType = m.runtimeClass.getName

  override def load(k: K): V = {
    try {
      loadExternal(k) match {
        case None =>
          // A confirmed absence drops the fallback, so a later failure for this key rethrows
          // instead of serving a removed value.
          lastKnownMap.remove(k)
          // The absence of the entity is signalled by an exception,
          // so it is not stored in the cache.
          throw new EntityNotExistException(k.toString)

        case Some(v) =>
          lastKnownMap.put(k, v)
          v
      }
    } catch {
      // Rethrown untouched so a missing entity never falls back to the last known value.
      case e: EntityNotExistException =>
        throw e
      case ex: Exception =>
        error(ex, s"Failed to load $valueType for key $k")

        val v = lastKnownMap.get(k)
        // Null means no value was ever stored for this key, so the load failure propagates.
        if (v == null) {
          throw ex
        } else {
          v
        }
    }
  }
}

class EntityNotExistException(key: String)
  extends Exception("there is no corresponding value for " + key)
