/*
 * Serializable activation request that pairs a device id with its activation code.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable data class ActivateReq(
    val deviceId: String,
    val activationCode: String,
    val deviceType: String? = null,
)
