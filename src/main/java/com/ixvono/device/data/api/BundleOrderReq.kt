/*
 * Serializable request pairing model and host product codes with a period, all three required.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BundleOrderReq(
  val modelProductCode: String,
  val hostProductCode: String,
  val period: String
)
