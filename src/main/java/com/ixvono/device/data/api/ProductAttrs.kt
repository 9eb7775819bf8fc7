package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Structured product metadata; tier is "basic" or "pro" for model plans, null otherwise.
 */
@Serializable
data class ProductAttrs(
    val tier: String? = null,
)
