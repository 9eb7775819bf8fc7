package com.ixvono.device.protocol.glass

/**
 * 解析后的 AC55 帧
 *
 * A parsed AC55 frame — checksum already verified against cmd+payload.
 */
data class Ac55ParsedFrame(val cmd: Int, val payload: ByteArray, val checksumOk: Boolean)

/**
 * Streaming parser for AC55 frames. The transport may split a frame across
 * packets, so [feed] keeps the unconsumed tail and resumes on the next call.
 */
class Ac55FrameParser {
    /**
     * Holds unconsumed bytes from earlier calls; reset must be called when the link restarts so
     * stale bytes are not joined to new data.
     */
    private var pending = ByteArray(0)

    fun reset() { pending = ByteArray(0) }

    fun feed(input: ByteArray): List<Ac55ParsedFrame> {
        if (input.isEmpty()) return emptyList()
        // Leftover bytes go first, so a header or body split across packets is joined back
        // together.
        val data = if (pending.isEmpty()) input else pending + input
        val n = data.size
        val out = ArrayList<Ac55ParsedFrame>()
        var pos = scanHeader(data, 0)
        // The minimum checked here is a header plus CMD and checksum, six bytes in total.
        while (pos >= 0 && pos <= n - Ac55Frame.HEADER_LEN - 2) {
            val dataLen = ((data[pos + 2].toInt() and 0xFF) shl 8) or (data[pos + 3].toInt() and 0xFF)
            val frameEnd = pos + Ac55Frame.HEADER_LEN + dataLen
            // A length under 2 cannot hold CMD and checksum, so this header is false: skip it.
            if (dataLen < 2) { pos = scanHeader(data, pos + 1); continue }
            if (frameEnd > n) break // incomplete tail — wait for more bytes
            val cmd = data[pos + Ac55Frame.HEADER_LEN].toInt() and 0xFF
            val payloadLen = dataLen - 2
            val payload = if (payloadLen > 0) {
                data.copyOfRange(pos + Ac55Frame.HEADER_LEN + 1, pos + Ac55Frame.HEADER_LEN + 1 + payloadLen)
            } else ByteArray(0)
            val chkRecv = data[frameEnd - 1].toInt() and 0xFF
            // Frames with a bad checksum are still returned, flagged, so the caller decides what
            // to do with them.
            out.add(Ac55ParsedFrame(cmd, payload, Ac55Frame.checksum(cmd, payload) == chkRecv))
            pos = scanHeader(data, frameEnd)
        }
        // Keep from pos (the partial frame awaiting completion) when there is one, otherwise the
        // last byte (could be the first half of a split SOP1+SOP2).
        val keepFrom = if (pos < n) pos else (n - 1).coerceAtLeast(0)
        pending = if (keepFrom < n) data.copyOfRange(keepFrom, n) else ByteArray(0)
        return out
    }

    /** Index of the next AB 55 / AC 55 header at/after [from], or n (=data.size) if none. */
    private fun scanHeader(data: ByteArray, from: Int): Int {
        val n = data.size
        // The last candidate is n - 2 so the second SOP byte is in range; fewer than two bytes
        // gives an empty loop.
        for (i in from..(n - 2)) {
            val b1 = data[i]; val b2 = data[i + 1]
            if ((b1 == Ac55Frame.SOP1_SEND || b1 == Ac55Frame.SOP1_RECV) && b2 == Ac55Frame.SOP2) return i
        }
        return n
    }
}
