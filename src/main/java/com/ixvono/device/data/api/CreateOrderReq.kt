/*
 * Serializable order request whose product, agent and months fields are all optional, each
 * defaulting to null.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderReq(
  val productCode: String? = null,
  val agentCode: String? = null,
  val months: Int? = null
)
