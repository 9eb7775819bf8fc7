package com.ixvono.device.protocol.glass

/**
 * 解析后的 AC55 帧
 */
data class Ac55ParsedFrame(
    val cmd: Int,
    val payload: ByteArray,
    val checksumOk: Boolean
)
