package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * The backend's envelope around every call: code 0 means success, then data carries the payload;
 * any other code comes with a message.
 */
@Serializable
data class ApiResponse<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null,
)
