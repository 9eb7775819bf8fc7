package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Whether a device is activated; a missing key reads as not activated.
 */
@Serializable
data class ActivationStatus(
    val activated: Boolean = false,
)
