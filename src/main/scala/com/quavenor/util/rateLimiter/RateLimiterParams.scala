/*
 * Immutable value holding an attempt limit, a duration and an optional initial limit.
 */
package com.quavenor.util.rateLimiter

/**
 * initialMaxAttempts defaults to None when omitted.
 */
case class RateLimiterParams(maxAttempts: Int, durationInMillis: Long, initialMaxAttempts: Option[Int] = None)
