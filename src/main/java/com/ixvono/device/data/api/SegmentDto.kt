package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 一条对白片段：文本、说话人 id 以及起止时间（毫秒），字段均可缺省。
 */
@Serializable
data class SegmentDto(
    val text: String? = null,
    val speakerId: Int? = null,
    val beginMs: Long? = null,
    val endMs: Long? = null,
)
