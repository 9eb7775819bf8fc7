package com.ixvono.device.protocol

import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.esp32.Esp32ResponseParser
import com.ixvono.device.protocol.glass.Ac55FrameParser
import com.ixvono.device.protocol.glass.BatteryInfo
import com.ixvono.device.protocol.glass.decodeBattery
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the device jobs rest on: BLE framing of both devices, the pendant's JSON, the file cipher, the battery frame. */
class ProtocolRulesTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Splits data at the given offsets. For example, cuts 5, 40 give pieces [0,5), [5,40),
     * [40,end).
     */
    private fun chunks(data: ByteArray, vararg cuts: Int) =
        (listOf(0) + cuts.toList() + data.size).zipWithNext { a, b -> data.copyOfRange(a, b) }

    @Test fun esp32FramesSurviveSplitsNoiseAndCorruption() {
        val a = Esp32Frame.build("""{"type":"ok"}""")
        val b = Esp32Frame.build("""{"type":"sync","state":"done"}""")
        val p = Esp32FrameParser()
        // One byte at a time, then two frames in one piece.
        assertEquals(listOf("""{"type":"ok"}"""), a.flatMap { p.feed(byteArrayOf(it)) })
        assertEquals(2, p.feed(a + b).size)
        // Noise ending in the first header byte, the frame's rest in the next piece.
        val noisy = bytes(1, 2, 3, 4, 5, 6) + b
        assertEquals(listOf("""{"type":"sync","state":"done"}"""), chunks(noisy, 7).flatMap { p.feed(it) })
        // A bad checksum drops that frame, a bad tail or an oversized length only its header; the next frame still comes.
        val badSum = a.copyOf().also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() }
        val badTail = a.copyOf().also { it[it.size - 1] = 0 }
        // Header bytes followed by a length (0xFF 0x7F) too large for any frame.
        val huge = bytes(0xAA, 0xBB, 0xFF, 0x7F)
        // The stream is badSum, a, badTail, b, huge, a, cut at 5 and 40 so frames span pieces.
        // Only a, b and a survive: 3.
        assertEquals(3, chunks(badSum + a + badTail + b + huge + a, 5, 40).flatMap { p.feed(it) }.size)
    }

    @Test fun ac55FramesSurviveSplitsNoiseAndCorruption() {
        // The length 0x0005 counts command, payload and the last byte: 1 + 3 + 1. The last byte
        // 0x25 equals 0x17 + 7 + 6 + 1.
        val battery = bytes(0xAC, 0x55, 0x00, 0x05, 0x17, 7, 6, 1, 0x25)
        // Length 4 = 1 + 2 + 1. The last byte 0x6F equals 0x42 + 0x01 + 0x2C.
        val count = bytes(0xAC, 0x55, 0x00, 0x04, 0x42, 0x01, 0x2C, 0x6F)
        val p = Ac55FrameParser()
        // Split inside the header (between 0xAC and 0x55) and inside the body, behind noise.
        val got = chunks(bytes(9, 9, 0x55) + battery + count, 3, 4, 9).flatMap { p.feed(it) }
        assertEquals(listOf(0x17, 0x42), got.map { it.cmd })
        assertArrayEquals(bytes(0x01, 0x2C), got[1].payload)
        // A wrong checksum is reported, not hidden.
        val bad = battery.copyOf().also { it[5] = 8 }
        assertFalse(p.feed(bad).single().checksumOk)
        // A header whose length cannot hold a command does not stall the stream.
        assertEquals(listOf(0x42), p.feed(bytes(0xAC, 0x55, 0x00, 0x00) + count).map { it.cmd })
    }

    @Test fun esp32ResponsesReadTheirKeysAndDefaults() {
        fun parse(s: String) = Esp32ResponseParser.parse(s)
        // "t":"f" decides the type over "type"; "n" is the path and "s" the size.
        assertEquals(Esp32Response.FileList("/rec/a.wav", 44), parse("""{"t":"f","type":"x","n":"/rec/a.wav","s":44}"""))
        assertEquals(Esp32Response.FileListEnd(3), parse("""{"type":"file_list_end","count":3}"""))
        assertEquals(Esp32Response.CmdError("unknown action"), parse("""{"type":"error","m":"unknown action"}"""))
        // Missing numbers default to 0, and a missing "ok" defaults to false.
        assertEquals(Esp32Response.SyncStatus(0, 0), parse("""{"type":"sync_status"}"""))
        assertEquals(Esp32Response.SetHttpKeyAck(false), parse("""{"type":"set_http_key"}"""))
        // An AP without a password is open; a missing port is HTTP's.
        assertEquals(Esp32Response.ApReady(true, "BL", "", "192.168.4.1", 80, true, ""),
            parse("""{"type":"ap","ok":true,"ssid":"BL","ip":"192.168.4.1"}"""))
        // Fields without their own property stay readable through raw.
        assertEquals("7", (parse("""{"type":"wifi_stats","sessions":7}""") as Esp32Response.WifiStats).raw["sessions"].toString())
        // With no type at all, the type reads "?".
        assertEquals("?", (parse("""{"state":"x"}""") as Esp32Response.Unknown).type)
    }

    @Test fun fileCipherOpensOnlyWithItsKeyAndCrcIsEightHexDigits() {
        val key = ByteArray(32) { it.toByte() }
        val iv = ByteArray(12) { 7 }
        // AES-256-GCM with a 12-byte IV and a 128-bit tag. The cipher output ends with the tag.
        val body = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal("RIFF....WAVE".toByteArray())
        val b64 = Base64.getEncoder()
        assertEquals("RIFF....WAVE", String(Crypto.decryptAesGcmB64(body, b64.encodeToString(key), b64.encodeToString(iv))))
        val other = key.copyOf().also { it[0] = 1 }
        // A different key fails the tag check rather than returning wrong bytes.
        assertThrows(AEADBadTagException::class.java) { Crypto.decryptAesGcm(body, other, iv) }
        // A 16-byte key, though valid for AES-128, is refused.
        assertThrows(IllegalArgumentException::class.java) { Crypto.decryptAesGcm(body, key.copyOf(16), iv) }
        // Upper-case hex. The CRC-32 of empty input is 0, and it still comes out as eight
        // zero-padded digits.
        assertEquals("3610A686", Crypto.crc32Hex("hello".toByteArray()))
        assertEquals(8, Crypto.crc32Hex(ByteArray(0)).length)
    }

    @Test fun batteryFrameGivesPercentAndCharging() {
        // Tens then units, 7 and 6 giving 76; a third byte of 1 means charging.
        assertEquals(BatteryInfo(76, true), decodeBattery(bytes(7, 6, 1)))
        // ASCII digits read the same. With no third byte the glasses are not charging.
        assertEquals(BatteryInfo(76, false), decodeBattery(bytes('7'.code, '6'.code)))
        // A tens value of 10 gives 100. A third byte of 2 does not mean charging.
        assertEquals(BatteryInfo(100, false), decodeBattery(bytes(10, 0, 2)))
        // A single byte cannot give a percent and yields -1.
        assertEquals(-1, decodeBattery(bytes(5)).percent)
    }
}
