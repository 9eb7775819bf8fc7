package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 同步转写请求 body
 */
@Serializable
data class SyncTranscriptReq(
    val fileName: String,
    val recordedAt: Long,
    val durationSec: Long? = null,
    val text: String? = null,
    val segments: List<SegmentDto>? = null,
    val asrEngine: String? = null,
)
