package com.ixvono.device.protocol.glass

/**
 * 电池信息
 */
data class BatteryInfo(
    val level: Int,
    val charging: Boolean
)
