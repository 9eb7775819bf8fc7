package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * AI「智能体」条目。
 */
@Serializable
data class Agent(
    val id: Long? = null,
    val code: String = "",
    val name: String? = null,
    val icon: String? = null,
    val category: String? = null,
    val developer: String? = null,
    val description: String? = null,
    val features: List<String>? = null,
    val pricingModel: String? = null,
    val priceCents: Int? = null,
    val priceYuan: String? = null,
    val periodDays: Int? = null,
    val pricingLabel: String? = null,
    val version: String? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
    val downloads: Int? = null,
    val sort: Int? = null,
    val owned: Boolean = false,
    val ownership: AgentOwnership? = null,
)
