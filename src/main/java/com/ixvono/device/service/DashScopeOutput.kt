/*
 * Serializable output holding an optional choices list, null when absent from input.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class DashScopeOutput(
    val choices: List<DashScopeChoice>? = null
)
