/*
 * Serializable streamed chunk whose choices list defaults to empty when absent.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class ChatCompletionChunk(
    val choices: List<ChunkChoice> = emptyList(),
)
