/*
 * Wraps an optional ChoiceMessage, which stays null when the input omits it.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class Choice(
    val message: ChoiceMessage? = null
)
