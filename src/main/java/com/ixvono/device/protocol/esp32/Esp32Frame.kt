package com.ixvono.device.protocol.esp32

/**
 * ESP32 BLE 帧协议。
 *
 * 帧结构：
 * ```
 * [0xAA][0xBB][LEN_L][LEN_H][JSON][CHECKSUM][0xCC]
 * - 头部 2 字节 + 长度 2 字节 + JSON 数据 + 1 字节校验 + 尾部 1 字节
 * - 总开销 6 字节（头 2 + 长度 2 + 校验 1 + 尾 1）
 * - LEN 小端，指 JSON 长度
 * - CHECKSUM = JSON 字节和低 8 位
 * ```
 */
object Esp32Frame {
    const val OVERHEAD = 6
    const val MAX_PAYLOAD = 544
    const val MAX_BUFFER = 8192

    val HEADER_0 = 0xAA.toByte()
    val HEADER_1 = 0xBB.toByte()
    val TAIL = 0xCC.toByte()

    /** 构造帧。 */
    fun build(json: String): ByteArray {
        val payload = json.toByteArray(Charsets.UTF_8)
        // Limit is on UTF-8 bytes, not characters, so multibyte text reaches it sooner.
        require(payload.size <= MAX_PAYLOAD) { "JSON 过大: ${payload.size} > $MAX_PAYLOAD" }
        val out = ByteArray(payload.size + OVERHEAD)
        out[0] = HEADER_0
        out[1] = HEADER_1
        val len = payload.size
        // Little-endian length, e.g. 300 bytes gives LEN_L 0x2C and LEN_H 0x01.
        out[2] = (len and 0xFF).toByte()
        out[3] = ((len shr 8) and 0xFF).toByte()
        System.arraycopy(payload, 0, out, 4, payload.size)
        out[4 + payload.size] = checksum(payload).toByte()
        out[5 + payload.size] = TAIL
        return out
    }

    fun checksum(payload: ByteArray): Int {
        var c = 0
        // Masking each step keeps the sum in 0..255, e.g. bytes 0xFF and 0x02 give 0x01.
        for (b in payload) c = (c + (b.toInt() and 0xFF)) and 0xFF
        return c
    }
}
