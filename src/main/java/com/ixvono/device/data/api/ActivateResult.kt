/*
 * Serializable activation response; every field has a default, so missing keys still decode.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable data class ActivateResult(
    val apiKey: String? = null,
    val keyAssigned: Boolean = false,
    val granted: Boolean = false,
)
