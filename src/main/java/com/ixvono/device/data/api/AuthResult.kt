/*
 * Serializable login or registration reply: a required token and an optional user.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(val token: String, val user: UserInfo? = null)
