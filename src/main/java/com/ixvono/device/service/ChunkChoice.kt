/*
 * Serializable holder for one choice, whose optional delta decodes as null when absent.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class ChunkChoice(val delta: ChunkDelta? = null)
