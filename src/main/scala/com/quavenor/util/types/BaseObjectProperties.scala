/*
 * Wraps a BaseObjectProperties record of an optional id, a version and optional metadata, and
 * exposes its fields through accessors. BaseObject fixes the key type to ObjectId.
 */
package com.quavenor.util.types

import com.quavenor.util.types.DefaultValues.InitialVersion

class BaseObject(override val base: BaseObjectProperties[ObjectId])
  extends BaseObjectGeneric[ObjectId](base)

class BaseObjectGeneric[K](val base: BaseObjectProperties[K]) {
  /**
   * Throws NoSuchElementException when the id is None; idOpt avoids that.
   */
  def id: K = base.id.get
  def idOpt: Option[K] = base.id
  def version: Version = base.version
  def metadata: Option[Metadata] = base.metadata
  def createdAt: Option[Long] = base.metadata.map(_.createdAt)
  def modifiedAt: Option[Long] = base.metadata.map(_.modifiedAt)
  def createdBy: Option[UserId] = base.metadata.map(_.createdBy)
  def modifiedBy: Option[UserId] = base.metadata.map(_.modifiedBy)
}

case class BaseObjectProperties[K](
  id: Option[K] = None,
  version: Version = InitialVersion,
  metadata: Option[Metadata] = None
)
