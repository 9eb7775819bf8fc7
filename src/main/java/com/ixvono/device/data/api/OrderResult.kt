/*
 * Serializable result; order, subscriptions and agent ownership each default to null when absent.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderResult(
    val order: Order? = null,
    val subscriptions: List<Subscription>? = null,
    val agentOwnership: AgentOwnership? = null,
)
