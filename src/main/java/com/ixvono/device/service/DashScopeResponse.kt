/*
 * Serializable response wrapper whose output defaults to null when absent.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class DashScopeResponse(
    val output: DashScopeOutput? = null
)
