package com.quavenor.util

import com.quavenor.util.modules.ModuleSet

object ClassUtils {
  /**
   * The module a class belongs to: the package segment after com.quavenor, when it is one of the
   * modules listed in ModuleSet.
   */
  def getSumoModuleName(className: String): Option[String] =
    className.split('.').toList match {
      case "com" :: "quavenor" :: module :: _ if ModuleSet.modules.contains(module) => Some(module)
      case _ => None
    }

  /**
   * The class name without its package; nested and anonymous parts keep their '$' separators.
   */
  def getSimpleName(klass: Class[_]): String = klass.getName.substring(klass.getName.lastIndexOf('.') + 1)
}

object ClassNameCleaner {
  /**
   * Drops the compiler's '$' markers, anonymous and numbered parts: "Outer$Inner$" gives
   * "Outer.Inner" and "Foo$$anon$1" gives "Foo".
   */
  def apply(name: String): String =
    name.split('$').filter(part => part.nonEmpty && !part.forall(_.isDigit) && !part.startsWith("anon")).mkString(".")
}
