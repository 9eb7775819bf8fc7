package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 转写结果 JSON。 */
@Serializable
data class TranscriptDto(
    val fileName: String,
    val recordedAt: Long,
    val durationSec: Long? = null,
    val text: String? = null,
    val segments: List<SegmentDto>? = null,
    val asrEngine: String? = null
)
