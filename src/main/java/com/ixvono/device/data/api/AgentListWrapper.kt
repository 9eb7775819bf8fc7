package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * A missing "agents" key decodes to an empty list.
 */
@Serializable
data class AgentListWrapper(
    val agents: List<Agent> = emptyList(),
)
