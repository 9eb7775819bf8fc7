/*
 * Tests audio rules without a screen: AsrService splitting a long WAV, run against a local
 * DashScopeStub; TtsService and AudioPlayer callbacks, run against a TtsGatewayStub; and
 * AudioRecorder.calcVolume on hand-built samples. Each server stub is stopped in a finally block,
 * so it also stops when an assertion fails.
 */
package com.ixvono.device.ui

import com.ixvono.device.TestSupport
import com.ixvono.device.service.AsrService
import com.ixvono.device.service.AudioPlayer
import com.ixvono.device.service.AudioRecorder
import com.ixvono.device.service.TtsService
import com.ixvono.stubs.DashScopeStub
import com.ixvono.stubs.TtsGatewayStub
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The audio rules under J12: ASR cuts a long recording at its silence; speech sessions and their drain; the recorder's volume meter. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * Packs each value as a 16-bit little-endian sample.
     */
    private fun pcm(vararg s: Int): ByteArray =
        ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { s.forEach { putShort(it.toShort()) } }.array()

    @Test fun recordingOverTheSizeLimitIsCutInItsSilenceAndThePartsJoined() {
        // 48 kHz mono: 30 s of tone, 1 s of silence, 50 s of tone is 7.8 MB, over the 7 MB limit.
        val rate = 48_000
        // 81 × 48000 samples at 2 bytes each make 7,776,000 data bytes.
        val n = 81 * rate
        val wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header for 16-bit mono PCM: format 1, one channel, a byte rate of 2 × rate and
        // a block align of 2.
        wav.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(2 * rate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * n)
        // i / rate is 30 for every sample of second 30, so exactly that second is zero. The tone's
        // amplitude is 8000.
        for (i in 0 until n) wav.putShort(if (i / rate == 30) 0 else (8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        val file = File(TestSupport.app.filesDir, "long.wav").apply { writeBytes(wav.array()) }
        val ai = DashScopeStub()
        // Points the ASR calls at the stub's port.
        System.setProperty("ixvono.dashscope", "http://127.0.0.1:${ai.start()}")
        try {
            val text = runBlocking { AsrService().transcribe(file, "key") }
            // The cut falls in the middle of the silence: 30.5 s and 50.5 s, not at the size limit.
            assertEquals(listOf("录音 30.5 秒：1 段语音", "录音 50.5 秒：1 段语音"), text.lines().map { it.substringBefore("，") })
        } finally { ai.stop() }
    }

    @Test fun aSpeechReplacedWhileConnectingLeavesTheNewOneAloneAndAStoppedDrainStillCompletes() {
        val tts = TtsGatewayStub()
        val base = "ws://127.0.0.1:${tts.start()}/api/tts"
        val events = CopyOnWriteArrayList<String>()
        try {
            val speech = TtsService()
            // The second speak follows at once, while the first is still connecting. The first
            // must then report neither done nor error.
            speech.speak("第一句", base, onDone = { events += "done 1" }, onError = { events += "error 1" })
            speech.speak("第二句", base, onDone = { events += "done 2" }, onError = { events += "error 2" })
            TestSupport.idleUntil(30_000) { "done 2" in events }
            assertEquals(listOf("done 2"), events)
        } finally { tts.stop() }

        val player = AudioPlayer()
        // Exactly the prebuffer's worth of silence is queued, then finish and an immediate stop
        // follow. The drain callback must still fire.
        player.feedPcm(ByteArray(AudioPlayer.PREBUFFER_BYTES))
        player.finish { events += "drained" }
        player.stop()
        TestSupport.idleUntil(30_000) { "drained" in events }
        assertTrue("no drain's end: $events", "drained" in events)
    }

    @Test fun volumeIsRmsOver327CappedAt100AndATrailingOddByteIgnored() {
        // The RMS of 32767 and -32768 is about 32767.5, and 32767.5 / 327 ≈ 100.2, which is capped
        // to 100.
        assertEquals(100, AudioRecorder.calcVolume(pcm(32767, -32768)))
        assertEquals(0, AudioRecorder.calcVolume(ByteArray(640)))
        // An RMS of 3270 gives 3270 / 327 = 10.
        assertEquals(10, AudioRecorder.calcVolume(pcm(3270, -3270)))
        // The extra single byte cannot form a sample and leaves the result at 10.
        assertEquals(10, AudioRecorder.calcVolume(pcm(3270, -3270) + 0x7f))
    }
}
