/*
 * Serializable record of one step's key, label and status; any absent field decodes as null.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProgressStep(
    val key: String? = null,
    val label: String? = null,
    val status: String? = null
)
