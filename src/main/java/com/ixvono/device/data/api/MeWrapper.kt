package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

// 这里只关心 user
@Serializable
data class MeWrapper(
    val user: UserInfo? = null,
)
