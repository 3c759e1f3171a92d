/*
 * Signals a time expression that could not be parsed into milliseconds.
 */
package com.quavenor.util.time

class InvalidTimeReferenceException(message: String) extends IllegalArgumentException(message)
