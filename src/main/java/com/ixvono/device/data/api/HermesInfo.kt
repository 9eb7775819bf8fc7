/*
 * Holds optional connection settings, disabled with all fields null by default.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent from input.
 */
@Serializable
data class HermesInfo(
    val enabled: Boolean = false,
    val baseUrl: String? = null,
    val apiKey: String? = null,
    val profile: String? = null,
)
