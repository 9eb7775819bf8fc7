package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * A person's uploaded voice sample; its id is the sampleId of the confirm and delete calls.
 */
@Serializable
data class VoiceSample(
    val id: Long? = null,
)
