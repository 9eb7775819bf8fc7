/*
 * Carries optional content text, null when the decoded input lacks it.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceMessage(
    val content: String? = null
)
