/*
 * Gives read access to a value of type T through get().
 */
package com.quavenor.util.configuration

trait SumoDynamicProperty[T] {

  def get(): T

}
