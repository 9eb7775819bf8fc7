package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 发送短信验证码后的响应数据，字段均可缺省。
 */
@Serializable
data class SmsCodeData(
    val phone: String? = null,
    val purpose: String? = null,
    val ttl: Int? = null,
    /** 开发环境下直接返回的验证码，可能为空 */
    val devCode: String? = null,
)
