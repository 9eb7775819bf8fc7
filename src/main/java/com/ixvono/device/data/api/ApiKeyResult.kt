package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * The current user's AI API key; null when none is assigned.
 */
@Serializable
data class ApiKeyResult(
    val apiKey: String? = null,
)
