/*
 * Builds and refreshes audit metadata and base object properties, taking times from the inherited
 * now() and the user from getUserIdOption, with DefaultValues.UndefinedUserId when no user is
 * present. newBaseProperties starts a record. updateBaseProperties replaces the version with
 * version.inc and refreshes the modified fields, throwing IllegalStateException if metadata is
 * absent.
 */
package com.quavenor.util.types

import com.quavenor.util.time.TimeSource

trait ObjectSugar extends TimeSource {
  def getUserIdOption: Option[UserId]

  /**
   * now() is called twice, so createdAt and modifiedAt may differ slightly.
   */
  protected def newMetadata() = Metadata(
    createdAt = now(),
    createdBy = getUserIdOption.getOrElse(DefaultValues.UndefinedUserId),
    modifiedAt = now(),
    modifiedBy = getUserIdOption.getOrElse(DefaultValues.UndefinedUserId)
  )

  protected def updateMetadata(metadata: Metadata) = metadata.copy(
    modifiedAt = now(),
    modifiedBy = getUserIdOption.getOrElse(DefaultValues.UndefinedUserId))

  protected def updateMetadata(metadata: Option[Metadata]): Metadata = {
    updateMetadata(metadata.getOrElse(throwMissingMetadata()))
  }

  protected def newBaseProperties[K](): BaseObjectProperties[K] = {
    BaseObjectProperties[K](metadata=Some(newMetadata()))
  }

  protected def newBasePropertiesSameId[K](id: Option[K]): BaseObjectProperties[K] = {
    BaseObjectProperties[K](id=id, metadata=Some(newMetadata()))
  }

  protected def updateBaseProperties[K](base: BaseObjectProperties[K], shouldUpdateMetadata: Boolean = true): BaseObjectProperties[K] = {
    val version = base.version.inc
    // When false, only the version changes, and absent metadata stays None without throwing.
    val metadata = if (shouldUpdateMetadata) Some(updateMetadata(base.metadata)) else base.metadata
    base.copy(version = version, metadata = metadata)
  }

  private def throwMissingMetadata(): Nothing = {
    throw new IllegalStateException("Cannot prepare for update if resource lacks metadata")
  }
}
