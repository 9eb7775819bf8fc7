/*
 * Wraps a subscription list for serialization; an absent list decodes as empty.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionListWrapper(
    val subscriptions: List<Subscription> = emptyList(),
)
