package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * The signed-in account. Every field defaults to null, so UserInfo() is an empty user.
 */
@Serializable
data class UserInfo(
    val phone: String? = null,
    val nickname: String? = null,
)
