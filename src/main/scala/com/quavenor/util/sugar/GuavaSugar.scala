package com.quavenor.util.sugar

import java.util.concurrent.TimeUnit

import com.google.common.cache._
import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.{ClassNameCleaner, ClassUtils}
import com.quavenor.util.time.{RealTimeSource, TimeSourceInterface}
import nl.grons.metrics4.scala.{Gauge, Meter}
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

trait GuavaSugar extends DynamicProperties {
  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * The root for config overrides, built from the runtime class of the mixer, with "quavenor"
   * when no module name is found. Lazy so getClass sees the concrete class.
   */
  protected lazy val defaultPropertyPrefix = ClassUtils.getSumoModuleName(getClass.getName).getOrElse("quavenor") + "." + ClassNameCleaner(ClassUtils.getSimpleName(getClass)) + ".cache"

  def loader[K, V](f: (K => V)) = {
    new CacheLoader[K, V] {
      override def load(key: K): V = {
        f(key)
      }
    }
  }

  /**
   * The bulk variant lets getAll load missing keys in one fAll call; single gets still use f.
   */
  def loader[K, V](f: (K => V), fAll: (Seq[K] => Map[K, V])) = {
    new CacheLoader[K, V] {
      override def load(key: K): V = {
        f(key)
      }

      override def loadAll(keys: java.lang.Iterable[_ <: K]): java.util.Map[K, V] = {
        // Guava treats keys missing from the returned map as a load failure, so fAll must return
        // an entry for every requested key.
        fAll(keys.asScala.toList).asJava
      }
    }
  }

  def newLoadingCache[K, V](loader: K => V, defaultParams: CacheParams[K, V], propertyPrefix: String): LoadingCache[K, V] = {
    newCacheBuilder(defaultParams, propertyPrefix).build(this.loader(loader))
  }

  def newLoadingCache[K, V](
    loader: K => V,
    allLoader: Seq[K] => Map[K, V],
    defaultParams: CacheParams[K, V],
    propertyPrefix: String
  ): LoadingCache[K, V] = {
    newCacheBuilder(defaultParams, propertyPrefix).build(this.loader(loader, allLoader))
  }

  /**
   * Creates a new loading cache with the given loader function and cache parameters. The cache parameters will be
   * first populated from the given defaults and then overridden with any values specified in the config file under
   * the property root "moduleName.ClassName.cache" (e.g. property "moduleName.ClassName.cache.maxSize").
   *
   * To disable a property that is set in default params, explicitly set that property to "none" in the config file.
   * If a property is not set in the default params or the config file, it is disabled. The "recordStats" property
   * accepts only booleans ("true" or "false"), whereas others must be numeric.
   *
   */
  def loadingCache[K, V](
    loader: K => V,
    maxSize: Option[Long] = None,
    expireAfterWrite: Option[Long] = None,
    expireAfterAccess: Option[Long] = None,
    refreshAfterWrite: Option[Long] = None,
    removalListener: Option[RemovalListener[K, V]] = None,
    recordStats: Boolean = false,
    propertyPrefix: String = defaultPropertyPrefix
  ): LoadingCache[K, V] = {
    newLoadingCache(
      loader = loader,
      defaultParams = CacheParams(maxSize, expireAfterWrite, expireAfterAccess, refreshAfterWrite, removalListener, recordStats),
      propertyPrefix = propertyPrefix)
  }

  /**
   * Creates a new loading cache with the given loader and all-loader function and cache parameters. The cache parameters
   * will be first populated from the given defaults and then overridden with any values specified in the config file
   * under the property root "moduleName.ClassName.cache" (e.g. property "moduleName.ClassName.cache.maxSize").
   *
   * To disable a property that is set in default params, explicitly set that property to "none" in the config file.
   * If a property is not set in the default params or the config file, it is disabled. The "recordStats" property
   * accepts only booleans ("true" or "false"), whereas others must be numeric.
   *
   * This is meant to be used only when there is a batch operation that can load multiple keys at the
   * same time more efficiently than loading them one by one. Otherwise, [[loadingCache()]] method should be used instead.
   *
   */
  def loadingCacheWithMultiKeyLoader[K, V](
    loader: K => V,
    allLoader: Seq[K] => Map[K, V],
    maxSize: Option[Long] = None,
    expireAfterWrite: Option[Long] = None,
    expireAfterAccess: Option[Long] = None,
    refreshAfterWrite: Option[Long] = None,
    removalListener: Option[RemovalListener[K, V]] = None,
    recordStats: Boolean = false,
    propertyPrefix: String = defaultPropertyPrefix
  ): LoadingCache[K, V] = {
    newLoadingCache(
      loader = loader,
      allLoader = allLoader,
      defaultParams = CacheParams(maxSize, expireAfterWrite, expireAfterAccess, refreshAfterWrite, removalListener, recordStats),
      propertyPrefix = propertyPrefix)
  }

  def newManualCache[K, V](defaultParams: CacheParams[K, V], propertyPrefix: String): Cache[K, V] = {
    newCacheBuilder(defaultParams, propertyPrefix).build[K, V]()
  }

  /**
   * Creates a new manual cache with the given cache parameters. The cache parameters will be first populated from the
   * given defaults and then overridden with any values specified in the config file under the property root
   * "moduleName.ClassName.cache" (e.g. property "moduleName.ClassName.cache.maxSize").
   *
   * To disable a property that is set in default params, explicitly set that property to "none" in the config file.
   * If a property is not set in the default params or the config file, it is disabled. The "recordStats" property
   * accepts only booleans ("true" or "false"), whereas others must be numeric.
   *
   */
  def manualCache[K, V](
    maxSize: Option[Long] = None,
    expireAfterWrite: Option[Long] = None,
    expireAfterAccess: Option[Long] = None,
    refreshAfterWrite: Option[Long] = None,
    removalListener: Option[RemovalListener[K, V]] = None,
    recordStats: Boolean = false,
    propertyPrefix: String = defaultPropertyPrefix
  ): Cache[K, V] = {
    newManualCache(
      defaultParams = CacheParams(maxSize, expireAfterWrite, expireAfterAccess, refreshAfterWrite, removalListener, recordStats),
      propertyPrefix = propertyPrefix)
  }

  /**
   * Reads the property once per cache build, so later property changes do not reach an already
   * built cache. Blank keeps the default, "none" in any case disables, and a value that fails to
   * convert is logged and falls back to the default rather than disabling.
   */
  private def getOrDefault[T](suffix: String, default: Option[T], convert: String => T, propertyPrefix: String): Option[T] = {
    val prop = dynamicStringProperty(propertyPrefix + "." + suffix, "")
    val propValue = prop.get()
    propValue.toLowerCase match {
      case "" => default
      case "none" => None
      case v =>
        try {
          Some(convert(v))
        } catch {
          case NonFatal(e) =>
            logger.error(s"Could not convert value [$propValue] for property [${prop.propertyName}]. Using default", e)
            default
        }
    }
  }

  private def lookupParamsFromProperties[K, V](defaultParams: CacheParams[K, V], propertyPrefix: String = defaultPropertyPrefix): CacheParams[K, V] = {
    val updatedParams: CacheParams[K, V] = defaultParams.copy(
      maxSize = getOrDefault("maxSize", defaultParams.maxSize, convert = (s: String) => s.toLong, propertyPrefix),
      expireAfterWrite = getOrDefault("expireAfterWrite", defaultParams.expireAfterWrite, convert = (s: String) => s.toLong, propertyPrefix),
      expireAfterAccess = getOrDefault("expireAfterAccess", defaultParams.expireAfterAccess, convert = (s: String) => s.toLong, propertyPrefix),
      refreshAfterWrite = getOrDefault("refreshAfterWrite", defaultParams.refreshAfterWrite, convert = (s: String) => s.toLong, propertyPrefix),
      recordStats = getOrDefault("recordStats", Some(defaultParams.recordStats), convert = (s: String) => s.toBoolean, propertyPrefix).getOrElse(false)
    )

    logger.info(s"Params for cache $propertyPrefix: $updatedParams")
    updatedParams
  }

  private[sugar] def newCacheBuilder[K, V](inputParams: CacheParams[K, V], propertyPrefix: String = defaultPropertyPrefix): CacheBuilder[K, V] = {
    // A var because each builder call returns a builder that is stored back into b.
    var b: CacheBuilder[K, V] = CacheBuilderFactory()

    val params: CacheParams[K, V] = lookupParamsFromProperties(inputParams, propertyPrefix)

    params.maxSize.foreach(s => b = b.maximumSize(s))
    // All durations are milliseconds, e.g. expireAfterWrite = 60000 expires entries one minute
    // after being written.
    params.expireAfterWrite.foreach(e => b = b.expireAfterWrite(e, TimeUnit.MILLISECONDS))
    params.expireAfterAccess.foreach(e => b = b.expireAfterAccess(e, TimeUnit.MILLISECONDS))
    params.refreshAfterWrite.foreach(e => b = b.refreshAfterWrite(e, TimeUnit.MILLISECONDS))
    if (params.recordStats) b.recordStats()
    // Applied last because removalListener returns a builder with new type parameters, which is
    // reassigned to b.
    params.removalListener.foreach(l => b = b.removalListener[K, V](l))

    b
  }

  /**
   * A runnable that periodically reports a cache stats. It needs to be scheduled by the caller:
   * scheduledExecutorService.scheduleAtFixedRate(
   * cacheMetricsReporter(cache, metrics.meter(_, "cacheName")), 0, 1, TimeUnit.SECONDS)
   */
  def cacheMetricsReporter(
    cache: Cache[_, _],
    meterFactory: String => Meter,
    gaugeFactory: (String, => Long) => Gauge[Long],
    frequencyMs: Long = 1000,
    timeSource: TimeSourceInterface = RealTimeSource): Runnable = {
    new Runnable {
      override def run(): Unit = {

        // Lazy so these meters are only registered once a load has happened; a manual cache that
        // is only written with put never creates them.
        lazy val loadSuccess = meterFactory("cache_load_success")
        lazy val loadExceptions = meterFactory("cache_load_exceptions")
        lazy val loadTime = meterFactory("cache_loading_time")

        val hits = meterFactory("cache_hits")
        val misses = meterFactory("cache_misses")
        val evictions = meterFactory("cache_evictions")

        // Registered once per run; the size is passed by name, so it is re-read each time the
        // gauge is sampled.
        gaugeFactory("cache_size", cache.size)

        // Baseline snapshot so the first interval marks only activity since the reporter started.
        // For example, hitCount going from 100 to 130 marks 30 hits.
        var prevStats = cache.stats()

        // Runs until the thread is interrupted, so run() never returns on its own and occupies its
        // executor thread.
        while (!Thread.interrupted()) {
          try {
            timeSource.sleep(frequencyMs)

            val newStats = cache.stats()

            hits.mark(newStats.hitCount() - prevStats.hitCount())
            misses.mark(newStats.missCount() - prevStats.missCount())
            evictions.mark(newStats.evictionCount() - prevStats.evictionCount())

            // load meters are only created and updated once an entry has been loaded.
            if (newStats.loadCount() > 0) {
              loadSuccess.mark(newStats.loadSuccessCount() - prevStats.loadSuccessCount())
              loadExceptions.mark(newStats.loadExceptionCount() - prevStats.loadExceptionCount())
              // Guava reports totalLoadTime in nanoseconds, so this meter is marked in
              // nanoseconds, not milliseconds.
              loadTime.mark(newStats.totalLoadTime() - prevStats.totalLoadTime())
            }

            prevStats = newStats
          } catch {
            // The interrupted status is cleared when InterruptedException is thrown. Restoring it
            // lets the while check see it and exit.
            case _: InterruptedException =>
              // Restore the interrupt flag so the loop ends
              Thread.currentThread.interrupt()
          }
        }
      }
    }
  }
}

/**
 * Convenience class to allow sugar to be imported without mixing in.
 */
object GuavaSugar extends GuavaSugar

/**
 * Every None, and recordStats false, leaves that builder setting off; durations are in
 * milliseconds.
 */
case class CacheParams[K, V](
  maxSize: Option[Long] = None,
  expireAfterWrite: Option[Long] = None,
  expireAfterAccess: Option[Long] = None,
  refreshAfterWrite: Option[Long] = None,
  removalListener: Option[RemovalListener[K, V]] = None,
  recordStats: Boolean = false)
