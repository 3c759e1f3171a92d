package com.quavenor.util.configuration

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource

/**
  * Cache for resolving a property value for any given key or globally.
  *
  * To ensure getOrLoad method is very fast, it never blocks and because of that
  * various threads may invoke resolver method at the same time. We do however
  * use ReentrantLock to quickly check periodically if cache should be reset.
  *
  * @param propName The name of the property
  * @param resolver The lookup method that takes property name and the key, returns resolved option value.
  * @param paramsForGlobal The key to use for determining global value for this property. Eg. null, "" or "default".
  * @param updateEveryMs How often the cache needs to be cleared.
  * @tparam Params The type of key we can use to resolve value.
  * @tparam T The type of the value we return.
  */
class PropertyResolutionCache[Params, T](propName: String, resolver: (String, Params) => Option[T],
                                         paramsForGlobal: Params,
                                         updateEveryMs: Long = PropertyResolutionCache.updateEveryMs.get)
  extends DynamicProperties with TimeSource {

  /**
    * Checks if we're running as part of a test: either the SUMO_IN_TEST_ENV system property is set to true,
    * or ScalaTest is on the current stack. In tests caching stays off unless
    * PropertyResolutionCache.allowUsingCacheInTests is set.
    */
  private lazy val runningInScalaTest: Boolean =
    Option(System.getProperty("SUMO_IN_TEST_ENV")).exists(_.toBoolean) ||
      Thread.currentThread.getStackTrace.exists(_.getClassName.startsWith("org.scalatest."))

  /**
    * Volatile is sufficient to get right behavior. It's alright if a few
    * threads race in their attempts to reset cache because only one of them
    * will win the lock and do a clean job.
    */
  @volatile private var cachedGlobalValue: Option[T] = null

  private val cache = new ConcurrentHashMap[Params, Option[T]]()

  // Ensures the cache is cleared by only one thread at a time.
  private val lock = new ReentrantLock()

  /**
   * Fixed at construction, so changing allowUsingCacheInTests later affects only new instances.
   */
  private val cacheEnabled = !runningInScalaTest || PropertyResolutionCache.allowUsingCacheInTests

  @volatile private var lastClearedAt: Long = 0

  private def shouldResetCache = {
    updateEveryMs <= 0 || now - lastClearedAt > updateEveryMs // updateEveryMs <= 0 is a special value indicating cache is disabled. In this case, we always say we should reset the cache.
  }

  private def resetCacheIfNeeded() {
    if (shouldResetCache) {
      // tryLock never waits: a thread that loses the race skips the reset and reads whatever the
      // cache holds.
      val locked = lock.tryLock()
      if (locked) {
        try {
          // Do not clear if another thread already did it before this thread took the lock.
          if (shouldResetCache) {
            resetCache()
          }
        } finally {
          lock.unlock()
        }
      }
    }
  }

  /**
   * Calling this directly clears immediately whatever the interval, and resolves the global value
   * on the calling thread.
   */
  def resetCache(): Unit = {
    cache.clear()
    lastClearedAt = now
    cachedGlobalValue = resolver(propName, paramsForGlobal)
  }

  private def load(params: Params) = resolver(propName, params)

  def getOrLoad(params: Params): Option[T] = {
    if (!cacheEnabled) {
      load(params)
    } else {
      resetCacheIfNeeded()
      // A missing key reads as null, while a cached miss is stored as None, so a miss is not
      // resolved again until the next reset. ConcurrentHashMap rejects null keys, so params must
      // be non-null while caching is on.
      val cachedValue: Option[T] = cache.get(params)
      if (cachedValue != null) {
        cachedValue
      } else {
        val propValueOpt: Option[T] = load(params)
        // Before the first reset succeeds, cachedGlobalValue is still null; the comparison is then
        // false and the loaded value itself is stored.
        if (cachedGlobalValue == propValueOpt) {
          // Equal to the global value, so store the shared global instance.
          cache.put(params, cachedGlobalValue)
        } else {
          cache.put(params, propValueOpt)
        }
        propValueOpt
      }
    }
  }
}

object PropertyResolutionCache extends DynamicProperties {

  var allowUsingCacheInTests: Boolean = false

  def updateEveryMs = {
    // The default argument reads this per construction, so a change applies only to caches built
    // afterwards. The default is 10 seconds, i.e. 10000 ms.
    dynamicLongProperty("property.resolution.cache.update.every.ms.default",
      10.secondsAsMs)
  }
}
