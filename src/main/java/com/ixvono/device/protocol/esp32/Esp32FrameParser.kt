/*
 * Collects arbitrary BLE chunks in a growing buffer and pulls complete frames off its front,
 * returning their JSON text in arrival order. An incomplete frame stays buffered across feed calls
 * until the rest arrives or reset empties it.
 */
package com.ixvono.device.protocol.esp32

/**
 * ESP32 流式帧解析器。BLE 流以任意字节片段到达，内部缓冲拼出完整帧。
 * 长度异常 / 帧尾不符 → 丢弃 2 字节重新同步；校验不通过 → 丢弃整帧。
 */
class Esp32FrameParser {
    private var buf = ByteArray(4096)
    private var len = 0

    fun reset() {
        len = 0
    }

    /** 接收一段字节，返回所有完整 JSON 帧。 */
    fun feed(input: ByteArray): List<String> {
        appendBytes(input)

        val out = mutableListOf<String>()
        // Six bytes is the smallest possible frame, one with empty JSON.
        while (len >= Esp32Frame.OVERHEAD) {
            val headerPos = indexOfHeader()
            if (headerPos < 0) {
                // No header pair found, so the buffered bytes are discarded, all but a trailing
                // 0xAA that could start the next header.
                dropFront(if (buf[len - 1] == Esp32Frame.HEADER_0) len - 1 else len)
                break
            }
            if (headerPos > 0) dropFront(headerPos)
            // Dropping leading noise can leave too few bytes, so wait for the next chunk.
            if (len < Esp32Frame.OVERHEAD) break

            // Little-endian: bytes 0x10 0x00 give 16, so the whole frame is 22 bytes.
            val dataLen = (buf[2].toInt() and 0xFF) or ((buf[3].toInt() and 0xFF) shl 8)
            if (dataLen > Esp32Frame.MAX_PAYLOAD) {
                // Dropping only the header lets the search resume inside these bytes, where a real
                // header may start.
                dropFront(2)
                continue
            }
            val totalLen = Esp32Frame.OVERHEAD + dataLen
            // An incomplete frame is kept for the next feed.
            if (len < totalLen) break
            if (buf[totalLen - 1] != Esp32Frame.TAIL) {
                dropFront(2)
                continue
            }

            // 校验和
            var sum = 0
            for (i in 0 until dataLen) sum = (sum + (buf[4 + i].toInt() and 0xFF)) and 0xFF
            if (sum != (buf[4 + dataLen].toInt() and 0xFF)) {
                // Length and tail were consistent, so the whole frame is skipped rather than
                // resynced.
                dropFront(totalLen)
                continue
            }

            out.add(String(buf, 4, dataLen, Charsets.UTF_8))
            dropFront(totalLen)
        }
        return out
    }

    private fun appendBytes(input: ByteArray) {
        if (len + input.size > Esp32Frame.MAX_BUFFER) {
            // Any bytes already buffered are discarded before the new chunk is appended.
            len = 0  // 出现异常大量数据，重置
        }
        if (len + input.size > buf.size) {
            // Doubling is capped at MAX_BUFFER, for example 4096 grows to 8192.
            val newSize = (buf.size * 2).let { maxOf(it, len + input.size).coerceAtMost(Esp32Frame.MAX_BUFFER) }
            buf = buf.copyOf(newSize)
        }
        System.arraycopy(input, 0, buf, len, input.size)
        len += input.size
    }

    private fun indexOfHeader(): Int {
        // The last index checked is len - 2 so that i + 1 stays inside the filled part.
        for (i in 0 until len - 1) {
            if (buf[i] == Esp32Frame.HEADER_0 && buf[i + 1] == Esp32Frame.HEADER_1) return i
        }
        return -1
    }

    private fun dropFront(n: Int) {
        if (n >= len) {
            len = 0
            return
        }
        System.arraycopy(buf, n, buf, 0, len - n)
        len -= n
    }
}
