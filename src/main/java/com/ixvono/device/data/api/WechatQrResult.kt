package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * The WeChat binding QR code of the user's host; wechatBound is false when the key is absent.
 */
@Serializable
data class WechatQrResult(
    val wechatQrUrl: String? = null,
    val wechatBound: Boolean = false,
)
