/*
 * Holds one agent ownership record as a kotlinx-serializable data class; every field except
 * permanent is nullable and defaults to null.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the declared defaults when decoded, so permanent reads false if
 * absent.
 */
@Serializable
data class AgentOwnership(
    val id: Long? = null,
    val agentId: Long? = null,
    val agentCode: String? = null,
    val agent: Agent? = null,
    val orderId: Long? = null,
    val pricingModel: String? = null,
    val expiryAt: String? = null,
    val remainingDays: Int? = null,
    val permanent: Boolean = false,
    val deployStatus: String? = null,
    val deployMessage: String? = null,
    val remotePath: String? = null,
    val deployedAt: String? = null,
    val createdAt: String? = null,
    val status: String? = null
)
