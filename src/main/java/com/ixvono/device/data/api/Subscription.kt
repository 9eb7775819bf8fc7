/*
 * Holds one subscription record for kotlinx.serialization; every field is nullable with a null
 * default, so any absent key still decodes.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Start and expiry dates stay unparsed strings, and nothing here validates them.
 */
@Serializable
data class Subscription(
    val id: Long? = null,
    val productId: Long? = null,
    val product: Product? = null,
    val orderId: Long? = null,
    /** 开始日期 */
    val startAt: String? = null,
    /** 到期日期 */
    val expiryAt: String? = null,
    val status: String? = null,
    val remainingDays: Int? = null,
    val storageGb: Int? = null,
    val totalStorageGb: Int? = null,
)
