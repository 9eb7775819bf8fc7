/*
 * Serializable message whose content list defaults to null when the field is missing.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class DashScopeMsg(
    val content: List<DashScopeContent>? = null // 列表形式承载文本
)
