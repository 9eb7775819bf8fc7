package com.ixvono.device.protocol.glass

/**
 * AC55 communication frame:
 *   SOP: 0xAB 0x55 (send) / 0xAC 0x55 (receive)
 *   2-byte big-endian data length, then CMD, payload and checksum.
 *   Checksum = (CMD + payload bytes) mod 256
 */
object Ac55Frame {
    /**
     * SOP1, SOP2 and the two length bytes; CMD is the first byte after the header.
     */
    const val HEADER_LEN = 4
    val SOP1_SEND: Byte = 0xAB.toByte()
    val SOP1_RECV: Byte = 0xAC.toByte()
    val SOP2: Byte = 0x55.toByte()

    /**
     * The sum wraps at each step, for example cmd 0x17 with payload 0x32 gives 0x49.
     */
    fun checksum(cmd: Int, payload: ByteArray): Int {
        var c = cmd and 0xFF
        for (b in payload) c = (c + (b.toInt() and 0xFF)) and 0xFF
        return c
    }

    /** Build frame: data_len = 1(cmd) + payload.size + 1(checksum). */
    fun build(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // The length counts CMD and checksum but not the header, so a one-byte parameter gives 3
        // and a frame of 7 bytes.
        val dataLen = 1 + payload.size + 1
        val frame = ByteArray(HEADER_LEN + dataLen)
        frame[0] = SOP1_SEND
        frame[1] = SOP2
        frame[2] = ((dataLen shr 8) and 0xFF).toByte()
        frame[3] = (dataLen and 0xFF).toByte()
        frame[4] = (cmd and 0xFF).toByte()
        System.arraycopy(payload, 0, frame, HEADER_LEN + 1, payload.size)
        frame[frame.size - 1] = checksum(cmd, payload).toByte()
        return frame
    }

    /**
     * Only the low 8 bits of param are sent, so 0x132 goes out as 0x32.
     */
    fun buildCmd(cmd: Int, param: Int): ByteArray = build(cmd, byteArrayOf((param and 0xFF).toByte()))
}
