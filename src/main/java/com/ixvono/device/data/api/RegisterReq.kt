/*
 * Serializable payload that requires a phone and a code, with an optional nickname defaulting to
 * null.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(val phone: String, val code: String, val nickname: String? = null)
