/*
 * Serializable snapshot of an order's progress; every field defaults to null, so missing keys
 * still decode.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderProgress(
    val currentKey: String? = null,
    val status: String? = null,
    val message: String? = null,
    val steps: List<ProgressStep>? = null
)
