package com.quavenor.util.scala.management

/**
 * Each method here delegates to com.quavenor.util.management.ManagementUtil and adds no behaviour
 * of its own.
 */
object ManagementUtil {
  def registerMBean(mbean: AnyRef, name: String) {
    com.quavenor.util.management.ManagementUtil.registerMBean(mbean, name)
  }

  /**
   * Unregister an MBean with the given name.
   *
   * @param name The name of the MBean
   */
  def unregisterMBean(name: String) {
    com.quavenor.util.management.ManagementUtil.unregisterMBean(name)
  }

  /**
   * Get the value of an attribute of an MBean.
   *
   * @param objectAttributeName object: attribute reference in the format "obj.name:attributeName" -- colon (:) separates the MBean name and the attribute name - period (.) is the standard domain/key separator for MBean name
   * @return The value of the attribute.
   */
  def getAttributeValue(objectAttributeName: String): Object = {
    com.quavenor.util.management.ManagementUtil.getAttributeValue(objectAttributeName)
  }

  /**
   * Get the value of an attribute of an MBean cast to Long (convenience method).
   *
   * @param objectAttributeName object: attribute reference in the format "obj.name:attributeName" -- colon (:) separates the MBean name and the attribute name - period (.) is the standard domain/key separator for MBean name
   * @return The value of the attribute.
   */
  def getLongAttributeValue(objectAttributeName: String): Long = {
    // A null attribute value becomes 0L. A boxed value of another type, such as an Integer, throws
    // ClassCastException instead of being converted.
    getAttributeValue(objectAttributeName).asInstanceOf[Long]
  }

  /**
   * Get the value of an attribute of an MBean cast to Double (convenience method).
   *
   * @param objectAttributeName object: attribute reference in the format "obj.name:attributeName" -- colon (:) separates the MBean name and the attribute name - period (.) is the standard domain/key separator for MBean name
   * @return The value of the attribute.
   */
  def getDoubleAttributeValue(objectAttributeName: String): Double = {
    // A null value becomes 0.0. A boxed Float or Long throws ClassCastException rather than being
    // widened.
    getAttributeValue(objectAttributeName).asInstanceOf[Double]
  }
}
