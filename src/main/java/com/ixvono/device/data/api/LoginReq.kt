package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

// 请求体
@Serializable
data class LoginReq(
    val phone: String,
    val code: String,
)
