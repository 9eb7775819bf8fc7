/*
 * Serializable wrapper for optional text content, which is null when the field is missing.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class ChunkDelta(val content: String? = null)
