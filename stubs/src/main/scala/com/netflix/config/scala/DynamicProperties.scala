// Stand-in for the Netflix archaius Scala API (com.netflix.config.scala), whose only published jar is built for
// Scala 2.10. Only the members this library calls; each property hands on to archaius-core's
// DynamicPropertyFactory, so values and callbacks follow what is set through its ConfigurationManager.
package com.netflix.config.scala

import com.netflix.config.{DynamicPropertyFactory, PropertyWrapper}

abstract class DynamicProperty[T](property: PropertyWrapper[_ <: AnyRef]) {
  def propertyName: String = property.getName

  def get(): T = property.getValue.asInstanceOf[T]

  def addCallback(callback: Runnable): Unit = property.addCallback(callback)
}

class DynamicLongProperty(name: String, default: Long)
  extends DynamicProperty[Long](DynamicPropertyFactory.getInstance.getLongProperty(name, default))

class DynamicIntProperty(name: String, default: Int)
  extends DynamicProperty[Int](DynamicPropertyFactory.getInstance.getIntProperty(name, default))

object DynamicIntProperty {
  def apply(name: String, default: Int) = new DynamicIntProperty(name, default)
}

class DynamicBooleanProperty(name: String, default: Boolean)
  extends DynamicProperty[Boolean](DynamicPropertyFactory.getInstance.getBooleanProperty(name, default))

object DynamicBooleanProperty {
  def apply(name: String, default: Boolean) = new DynamicBooleanProperty(name, default)
}

class DynamicStringProperty(name: String, default: String)
  extends DynamicProperty[String](DynamicPropertyFactory.getInstance.getStringProperty(name, default))

trait DynamicProperties {
  def dynamicLongProperty(name: String, default: Long) = new DynamicLongProperty(name, default)

  def dynamicBooleanProperty(name: String, default: Boolean) = DynamicBooleanProperty(name, default)

  def dynamicStringProperty(name: String, default: String) = new DynamicStringProperty(name, default)
}
