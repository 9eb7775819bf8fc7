/*
 * Holds one order as decoded by kotlinx.serialization; every field is nullable and defaults to
 * null, so a payload missing any key still decodes.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Timestamps stay raw strings, and nothing here checks amountCents against amountYuan.
 */
@Serializable
data class Order(
    val id: Long? = null,
    val orderNo: String? = null,
    val orderName: String? = null,
    val productId: Long? = null,
    val product: Product? = null,
    val agentId: Long? = null,
    val amountCents: Int? = null,
    val amountYuan: String? = null,
    val periodDays: Int? = null,
    val calendarMonths: Int? = null,
    val status: String? = null,
    val paidAt: String? = null,
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val qrCode: String? = null,
    val subscription: Subscription? = null,
    val agentOwnership: AgentOwnership? = null,
)
