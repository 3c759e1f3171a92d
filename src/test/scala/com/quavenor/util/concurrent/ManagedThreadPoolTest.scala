/*
 * Tests the managed thread pools. Configured sizes override the constructor's, the live maximum
 * can change while the configured one stays, the pool appears as an MBean named by its group, and
 * shutdown unregisters it and interrupts slow tasks. The blocking variant counts tasks waiting in
 * its queue. An in-memory configuration factory is installed so that properties set in a test
 * reach the pool.
 */
package com.quavenor.util.concurrent

import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.quavenor.util.configuration.{InMemoryModuleConfigurationFactory, ModuleConfigurationHolder}
import com.quavenor.util.management.ManagementUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ManagedThreadPoolTest {
  private val config = new InMemoryModuleConfigurationFactory
  // JUnit Jupiter creates a test instance for each test method, so a fresh factory is installed
  // before each test.
  ModuleConfigurationHolder.setFactory(config)

  private def mbean(group: String) = "com.quavenor:type=ManagedThreadPool,name=" + group

  @Test def sizesComeFromConfigurationAndThePoolIsSeenOverJmx(): Unit = {
    // The property for group "configured" sets 3, and the getters and the JMX attribute under the
    // group's MBean name must all read 3.
    config.setProperty("mtp.configured.maxThreads", "3")
    val pool = new ManagedThreadPool(10, 1, 2, 1000, "configured")
    assertEquals(3, pool.getMaxThreads)
    assertEquals(1, pool.getMinThreads)
    assertEquals(3, pool.getMaxThreadCount)
    assertEquals(3, ManagementUtil.getAttributeValue(mbean("configured") + "/MaxThreadCount"))
    // setMaxThreadCount changes only the live count, while getMaxThreads keeps the configured 3.
    pool.setMaxThreadCount(5)
    assertEquals(5, pool.getMaxThreadCount)
    assertEquals(3, pool.getMaxThreads, "the configured value stays")

    val done = new CountDownLatch(1)
    pool.getExecutorService.execute(new Runnable { def run(): Unit = done.countDown() })
    assertTrue(done.await(5, TimeUnit.SECONDS))
    pool.shutdown(1000)
    assertTrue(pool.getExecutorService.isTerminated)
    assertFalse(ManagementUtil.isRegistered(mbean("configured")))
    // Building a second pool under the same group only works because shutdown freed the MBean
    // name. It is shut down at once so that no registration is left behind.
    new ManagedThreadPool(10, 1, 2, 1000, "configured").shutdown(1000)
  }

  @Test def shutdownInterruptsTasksStillRunningAfterTheWait(): Unit = {
    val interrupted = new CountDownLatch(1)
    val started = new CountDownLatch(1)
    val pool = new ManagedThreadPool(10, 1, 1, 1000, "slow", true, false)
    pool.getExecutorService.execute(new Runnable {
      def run(): Unit = try { started.countDown(); Thread.sleep(60000) } catch { case _: InterruptedException => interrupted.countDown() }
    })
    assertTrue(started.await(5, TimeUnit.SECONDS))
    // Shutdown waits only 50 ms for the task sleeping 60 s, then the task must see an interrupt.
    pool.shutdown(50)
    assertTrue(interrupted.await(5, TimeUnit.SECONDS))
  }

  @Test def blockingPoolCountsItsQueuedTasks(): Unit = {
    val release = new CountDownLatch(1)
    val started = new CountDownLatch(1)
    val pool = new ManagedBlockingThreadPool(10, 1, 1, 1000, "blocking", true)
    pool.getExecutorService.execute(new Runnable { def run(): Unit = { started.countDown(); release.await() } })
    assertTrue(started.await(5, TimeUnit.SECONDS))
    (1 to 2).foreach(_ => pool.getExecutorService.execute(new Runnable { def run(): Unit = () }))
    // The single thread is held on the release latch, so both later tasks wait in the queue. Once
    // released and shut down, the queue is empty.
    assertEquals(2, pool.getQueueDepth)
    release.countDown()
    pool.shutdown(5000)
    assertEquals(0, pool.getQueueDepth)
  }
}
