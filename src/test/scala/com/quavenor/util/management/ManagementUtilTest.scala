/*
 * Checks MBean registration through ManagementUtil and attribute reads by "objectName/Attribute"
 * paths, through both the Java-package and the scala-package facades. It also covers the disable
 * switch and the swapping of the MBean server. The enabled flag and the current server are
 * process-wide, so each change is undone in a finally block.
 */
package com.quavenor.util.management

import java.lang.management.ManagementFactory
import javax.management.MBeanServerFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Follows the standard MBean naming rule (class name plus MBean), so getLevel exposes the
 * attribute Level.
 */
trait GaugeBeanMBean {
  def getLevel: Long
}

class GaugeBean extends GaugeBeanMBean {
  def getLevel: Long = 42L
}

class ManagementUtilTest {
  private val name = "com.quavenor:type=Test,name=gauge"

  @Test def registerReadAndUnregister(): Unit = {
    ManagementUtil.registerMBean(new GaugeBean, name)
    assertTrue(ManagementUtil.isRegistered(name))
    assertEquals(42L, ManagementUtil.getLongAttributeValue(name + "/Level"))
    assertEquals(42L, com.quavenor.util.scala.management.ManagementUtil.getLongAttributeValue(name + "/Level"))
    // An unknown attribute, and a path with no slash, both give null rather than an exception.
    assertNull(ManagementUtil.getAttributeValue(name + "/Missing"))
    assertNull(ManagementUtil.getAttributeValue("no slash"))
    // Registering a second bean under a taken name throws.
    assertThrows(classOf[RuntimeException], () => ManagementUtil.registerMBean(new GaugeBean, name))
    com.quavenor.util.scala.management.ManagementUtil.unregisterMBean(name)
    assertFalse(ManagementUtil.isRegistered(name))
    // Unregistering a name that is already gone does not throw.
    ManagementUtil.unregisterMBean(name)
  }

  @Test def disabledOrOtherServer(): Unit = {
    ManagementUtil.disable()
    try {
      // While disabled, registration does nothing, so the name stays unregistered.
      ManagementUtil.registerMBean(new GaugeBean, name)
      assertFalse(ManagementUtil.isRegistered(name))
    } finally ManagementUtil.enable()

    val server = MBeanServerFactory.newMBeanServer()
    ManagementUtil.setMBeanServer(server)
    try {
      ManagementUtil.registerMBean(new GaugeBean, name)
      assertTrue(server.isRegistered(new javax.management.ObjectName(name)))
      assertSame(server, ManagementUtil.getMBeanServer)
    } finally ManagementUtil.setMBeanServer(ManagementFactory.getPlatformMBeanServer)
    // After the platform server is restored, the name registered on the private server is no
    // longer visible.
    assertFalse(ManagementUtil.isRegistered(name))
  }
}
