/*
 * Serializable wrapper for a list of orders; if the field is missing, the list decodes as empty.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderListWrapper(
    val orders: List<Order> = emptyList()
)
