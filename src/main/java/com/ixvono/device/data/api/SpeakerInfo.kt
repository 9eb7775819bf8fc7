/*
 * Serializable record of one speaker entry: ids, person name, score and status.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys decode to null without error.
 */
@Serializable
data class SpeakerInfo(
    val id: Long? = null,
    val speakerId: Int? = null,
    val personId: Long? = null,
    val personName: String? = null,
    val score: Double? = null,
    val status: String? = null,
)
