/*
 * Serializable transcription result; every field defaults to null when the reply omits it.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AsrResult(
    val text: String? = null,
    val segments: List<SegmentDto>? = null,
    val durationSec: Long? = null,
    val speakerCount: Int? = null,
)
