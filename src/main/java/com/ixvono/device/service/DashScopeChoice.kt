/*
 * Serializable choice wrapping an optional DashScopeMsg message, which is null when the field is
 * missing.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

@Serializable
data class DashScopeChoice(val message: DashScopeMsg? = null)
