/*
 * Serializable ownership list wrapper; a missing list field decodes as an empty list.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OwnershipListWrapper(val ownerships: List<AgentOwnership> = emptyList())
