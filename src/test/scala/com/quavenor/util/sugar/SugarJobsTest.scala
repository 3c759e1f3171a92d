/*
 * Tests GuavaSugar caches whose settings can be overridden by Archaius properties under a prefix,
 * and its reporter that publishes cache statistics as metrics. It also tests
 * LastKnownValueCacheLoader with CacheExceptionHelper, and LazyValWithTimeout driven by a manually
 * moved clock. The Archaius configuration is shared, so properties set in one test stay visible to
 * the others.
 */
package com.quavenor.util.sugar

import java.util.concurrent.ExecutionException

import com.codahale.metrics.MetricRegistry
import com.google.common.cache.{CacheBuilderFactory, CacheExceptionHelper, EntityNotExistException, LastKnownValueCacheLoader}
import com.netflix.config.ConfigurationManager
import com.netflix.config.scala.DynamicLongProperty
import com.quavenor.util.poll.Poller
import com.quavenor.util.time.ManuallyMovingTimeSource
import nl.grons.metrics4.scala.{MetricBuilder, MetricName}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CacheOwner extends GuavaSugar {
  /**
   * Exposes the protected default prefix, which for this class is "util.CacheOwner.cache".
   */
  def prefix: String = defaultPropertyPrefix
}

class SugarJobsTest {
  private val config = ConfigurationManager.getConfigInstance

  @Test def cachesTunedByProperties(): Unit = {
    val owner = new CacheOwner
    assertEquals("util.CacheOwner.cache", owner.prefix)
    // This property overrides the maxSize of 100 passed in code, so at most 2 entries are kept;
    // the unparsable expireAfterWrite value "soon" does not stop the cache from being built.
    config.setProperty("util.CacheOwner.cache.maxSize", "2")
    config.setProperty("util.CacheOwner.cache.expireAfterWrite", "soon")
    var loads = 0
    val cache = owner.loadingCache[Int, String]({ k => loads += 1; "v" + k }, maxSize = Some(100), recordStats = true)
    (1 to 5).foreach(cache.get(_))
    assertEquals("v5", cache.get(5))
    assertTrue(cache.size <= 2)
    assertEquals(5, loads)
    assertEquals(1L, cache.stats.hitCount)

    // "none" lifts the limit even though maxSize = Some(1) is passed, so both entries stay.
    config.setProperty("other.cache.maxSize", "none")
    val manual = GuavaSugar.manualCache[String, String](maxSize = Some(1), propertyPrefix = "other.cache")
    manual.put("a", "1")
    manual.put("b", "2")
    assertEquals(2L, manual.size, "none lifts the size limit")
    // getAll uses the multi-key loader (k * 3), not the single-key one (k * 2): 1 gives 3 and 2
    // gives 6.
    val bulk = GuavaSugar.loadingCacheWithMultiKeyLoader[Int, Int](_ * 2, keys => keys.map(k => k -> k * 3).toMap, propertyPrefix = "bulk")
    assertEquals(java.util.Map.of(1, 3, 2, 6), bulk.getAll(java.util.List.of(1, 2)))
  }

  @Test def cacheMetricsAreReported(): Unit = {
    val cache = GuavaSugar.loadingCache[Int, Int](identity, recordStats = true, propertyPrefix = "reported")
    val metrics = new MetricBuilder(MetricName("cache"), new MetricRegistry)
    // The reporter is a Runnable given metric factories for meters and gauges; it runs on its own
    // thread until it is interrupted.
    val reporter = new Thread(GuavaSugar.cacheMetricsReporter(cache, metrics.meter(_), (name, f) => metrics.gauge(name)(f), 5))
    reporter.start()
    // Waits until the reporter has registered its size gauge before the cache is used.
    assertTrue(new Poller(5, 5000).poll(metrics.registry.getGauges.containsKey("cache.cache_size")))
    Thread.sleep(20)
    cache.get(1)
    cache.get(1)
    // The first get misses and loads; the second hits, so the hits meter reaches 1 and the size
    // gauge shows 1.
    assertTrue(new Poller(5, 5000).poll(metrics.registry.meter("cache.cache_hits").getCount == 1))
    assertEquals(1L, metrics.registry.getGauges.get("cache.cache_size").getValue)
    reporter.interrupt()
    reporter.join(5000)
    assertFalse(reporter.isAlive)
  }

  @Test def cacheLoadersAndExceptions(): Unit = {
    var source: Int => Option[String] = k => Some("v" + k)
    // The loader reads the var on every load, so replacing source changes what later loads do.
    val cache = CacheBuilderFactory[Int, String]().build(new LastKnownValueCacheLoader[Int, String](k => source(k)))
    val helper = new CacheExceptionHelper {}
    assertEquals("v1", cache.get(1))
    cache.invalidateAll()
    source = _ => throw new IllegalStateException("down")
    // The reload fails, and the value last loaded for key 1 is returned instead of the error.
    assertEquals("v1", cache.get(1), "the last known value stands in")
    // Key 2 has no earlier value, so the failure surfaces; unwrapExceptions rethrows the original
    // IllegalStateException instead of Guava's wrapper.
    assertThrows(classOf[IllegalStateException], () => helper.unwrapExceptions(cache.get(2)))
    source = _ => None
    cache.invalidateAll()
    // None counts as a missing entity, not a failure, so the last known value is not used. The
    // helper throws EntityNotExistException, while a plain get shows the ExecutionException
    // wrapper.
    assertThrows(classOf[EntityNotExistException], () => helper.unwrapExceptions(cache.get(1)))
    assertThrows(classOf[ExecutionException], () => cache.get(1))
  }

  @Test def lazyValueRebuiltAfterItsTimeout(): Unit = {
    val clock = new ManuallyMovingTimeSource
    clock.setTime(0)
    var built = List.empty[Option[Int]]
    // The builder gets the previous value, None on the first build, and the timeout is value × 100
    // ms, so the value 1 lasts 100 ms.
    val value = LazyValWithTimeout[Int]({ previous => built :+= previous; previous.getOrElse(0) + 1 }, (v: Int) => v * 100L, clock)
    assertEquals(1, value())
    clock.advance(100)
    // At exactly 100 ms the value is still fresh; one more millisecond expires it, and the rebuild
    // gets Some(1) and returns 2.
    assertEquals(1, value())
    clock.advance(1)
    assertEquals(2, value())
    // forceRefresh rebuilds without waiting for the timeout, which gives 3.
    value.forceRefresh()
    assertEquals(3, value())
    assertEquals(List(None, Some(1), Some(2)), built)

    config.setProperty("lazy.prop", "5")
    // The property value is cached for 1000 ms, so the change to 6 shows only after the clock
    // moves past 1000.
    val fromProperty = LazyValWithTimeout.forDynamicProperty(new DynamicLongProperty("lazy.prop", 1), timeout = 1000, timeSource = clock)
    assertEquals(5L, fromProperty())
    config.setProperty("lazy.prop", "6")
    assertEquals(5L, fromProperty())
    clock.advance(1001)
    assertEquals(6L, fromProperty())
    var counter = 0
    // A fixed 50 ms timeout and a builder without arguments: two reads without moving the clock
    // build only once.
    val constant = new LazyValWithTimeout[Int](50, () => { counter += 1; counter }, clock)
    assertEquals((1, 1), (constant(), constant()))
  }
}
