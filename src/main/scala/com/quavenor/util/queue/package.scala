package com.quavenor.util

/**
  * This package contains a set of proposal implementations for a new kind of queue (different from
  * java.util.concurrent.BlockingQueue).
  *
  * The API has multiple goals:
  *
  * 1. it should be non-blocking. That is, when taking from an empty queue, or when offering to a full queue,
  * the queue should return right away.
  *
  * 2. It should be extensible in terms of:
  * a. the implementation, in that different queue implementations should be "mixinable" with one another
  * to implement specific behaviors.
  * b. the API should support indicating which item exactly was processed when acking, in order to enable
  * interesting failure recovery modes. In this, we hope to learn from the success of Kafka.
  *
  * 3. It might support asynchronous behavior, and offer an API for it. Or not.
  */
package object queue {
  /**
   * Structural type: any value with a size: Int member matches, and calls to size go through
   * runtime reflection rather than a direct interface call.
   */
  type HasSize = {def size: Int}
}
