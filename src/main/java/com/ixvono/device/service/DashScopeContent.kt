/*
 * Serializable holder for one optional text fragment; absent text decodes to null.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class DashScopeContent(
    val text: String? = null
)
