package com.quavenor.util.types

/**
 * Creation and modification metadata.
 */
case class Metadata(createdAt: Long,
                    createdBy: UserId,
                    modifiedAt: Long,
                    modifiedBy: UserId)
