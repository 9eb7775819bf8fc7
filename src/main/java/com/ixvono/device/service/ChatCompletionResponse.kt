/*
 * Decodes a list of Choice entries, defaulting to empty when the field is absent.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class ChatCompletionResponse(
    val choices: List<Choice> = emptyList()
)
