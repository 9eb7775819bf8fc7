package com.ixvono.device.service

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Base64
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PCM 流式播放器 + 排水等待。
 *
 *   - feedPcm / feedBase64: 先收进 prebuffer，累积满 PREBUFFER_BYTES 后初始化 AudioTrack，
 *     之后的数据直接写入 AudioTrack
 *   - finish(): 停止接收 → 等 PlaybackHead ≥ 已写入样本数 → stop/release → 回调
 *   - isPlaying = state == PLAYING
 */
class AudioPlayer {
    companion object {
        const val TAG = "AudioPlayer"
        const val SAMPLE_RATE = 24000
        const val CHANNEL_OUT_MONO = AudioFormat.CHANNEL_OUT_MONO
        const val ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT
        const val MODE_STREAM = AudioTrack.MODE_STREAM
        /** 首次初始化 AudioTrack 前的预缓冲量 */
        const val PREBUFFER_BYTES = 16000  // ≈333ms @ 24kHz mono 16bit
    }

    /**
     * 播放状态：
     *   IDLE     → 初始/就绪，无音频，不等待
     *   PLAYING  → AudioTrack 已启动，正在写入或播放
     *   DRAINING → finish() 后等 AudioTrack 播完，完成后回调，回到 IDLE
     */
    enum class State { IDLE, PLAYING, DRAINING }

    @Volatile
    private var state: State = State.IDLE
    val isPlaying: Boolean get() = state == State.PLAYING

    // ---- 预缓冲池（prebuffer） ----
    private val preChunks = mutableListOf<ByteArray>()   // prebuffer 收集的已解码段
    private var preBytes = 0                              // prebuffer 此刻累积字节数
    private var trackReady = false                        // AudioTrack 已初始化并在写入
    private var audioWritten = 0L
    private val stopped = AtomicBoolean(false)
    private var drainJob: Job? = null

    /** 输入 base64 音频块，解码后存入 prebuffer 或直接写入 AudioTrack。 */
    fun feedBase64(b64: String) {
        if (stopped.get()) return
        val bytes = try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.w(TAG, "base64 decode failed: ${e.message}"); return
        }
        if (bytes.isEmpty()) return
        if (!trackReady) {
            preChunks.add(bytes)
            preBytes += bytes.size
            // Below 16000 bytes (about 333 ms) chunks are only held. The track starts on the chunk
            // that reaches the threshold, and every held chunk is written in order.
            if (preBytes < PREBUFFER_BYTES) return
            ensureTrack()
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
            preBytes = 0
        } else {
            writeToTrack(bytes)
        }
    }

    /** 直接接收已解码的 raw PCM 字节 */
    fun feedPcm(bytes: ByteArray) {
        if (stopped.get()) return
        if (bytes.isEmpty()) return
        if (!trackReady) {
            preChunks.add(bytes)
            preBytes += bytes.size
            if (preBytes < PREBUFFER_BYTES) return
            ensureTrack()
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
            preBytes = 0
        } else {
            writeToTrack(bytes)
        }
    }

    // ---- AudioTrack 写入 ----
    private fun ensureTrack() {
        // Guard so a second call never builds a second track.
        if (trackReady || track != null) return
        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT
        )
        // 192000 bytes is 4 s of audio at 48000 bytes/s (24 kHz mono 16-bit), so this is the
        // smallest capacity used even if four times the minimum buffer is less.
        val bufSize = maxOf(minBuf * 4, 192000)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_OUT_MONO)
                    .setEncoding(ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(MODE_STREAM)
            .build()
        t.play()
        track = t
        trackReady = true
        state = State.PLAYING
        Log.i(TAG, "AudioTrack init minBuf=$minBuf capacity=$bufSize")
    }

    private fun writeToTrack(bytes: ByteArray) {
        val t = track ?: return
        try {
            val written = t.write(bytes, 0, bytes.size)
            // Only positive counts are added, so negative error codes never inflate the sample
            // target used while draining.
            if (written > 0) audioWritten += written.toLong()
        } catch (_: Exception) {}
    }

    private var track: AudioTrack? = null

    /**
     * 数据收完时调用。
     *  - prebuffer 未满但数据已收完 → 强制启动 AudioTrack
     *  - 等 playbackHeadPosition ≥ 已写入样本数（最多 30 秒）后 stop/release 并回调
     */
    fun finish(onComplete: () -> Unit = {}) {
        // This is set before the prebuffer flush below, so feed calls that arrive during finish
        // are dropped. The flush itself writes directly and is not blocked.
        stopped.set(true)  // 阻止 feedPcm/feedBase64 继续写入

        // 提前启动：prebuffer 未满但数据已收完
        if (!trackReady && preChunks.isNotEmpty()) {
            ensureTrack()
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
        }
        state = State.DRAINING

        // Take the track away from the player so stop() and the feed paths no longer reach it.
        // From here only the drain coroutine owns ref and releases it.
        val ref = track
        track = null
        trackReady = false

        // If no track was ever started, there is nothing to drain. onComplete then runs right away
        // on the caller's thread, not on Main.
        if (ref == null) { state = State.IDLE; onComplete(); return }

        // ATOMIC: a stop() that comes before the job first runs still lets it run into the catch
        // and finally below, so the track is released and onComplete delivered.
        drainJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.ATOMIC) {
            try {
                // For example, 48000 bytes written gives 24000 samples, which is 1 s of playback
                // that the head must reach.
                val totalSamples = audioWritten / 2   // 16bit mono → 1 sample = 2 bytes
                // Cancellation of drainJob interrupts the wait loop → catch + cleanup.
                val step = 50L
                val max = 30_000L
                var waited = 0L
                // The wait is capped at 30 s. If the head never reaches the target, playback is
                // stopped anyway.
                while (waited < max) {
                    val head = ref.playbackHeadPosition.toLong()
                    if (head >= totalSamples) break
                    delay(step)
                    waited += step
                }
                // After the head catches up, wait a fixed 300 ms more before stop() ends playback.
                delay(300)
                ref.stop()
                ref.release()
                Log.i(TAG, "drained head≈$totalSamples waited=$waited ms")
            } catch (_: Exception) {
                // job cancelled or AudioTrack error — clean up immediately
                try { ref.stop(); ref.release() } catch (_: Exception) {}
            } finally {
                state = State.IDLE
                audioWritten = 0L
                preChunks.clear()
                preBytes = 0
                // This runs on Main whether draining succeeded, failed or was cancelled.
                withContext(NonCancellable + Dispatchers.Main) { onComplete() }
            }
        }
    }

    fun stop() {
        stopped.set(true)
        // Cancelling the drain job still runs its finally block, so a pending onComplete from
        // finish() is delivered.
        drainJob?.cancel()
        val t = track; track = null
        if (t != null) {
            try { t.stop(); t.release() } catch (_: Exception) {}
        }
        trackReady = false
        state = State.IDLE
        audioWritten = 0L; preChunks.clear(); preBytes = 0
    }

    /**
     * 注入 durationMs 毫秒的静音 PCM。
     */
    fun feedSilence(durationMs: Int = 100) {
        // For example, 100 ms gives 24000 × 2 × 100 / 1000 = 4800 bytes. It goes through feedPcm,
        // so it counts toward the prebuffer and is ignored once stopped.
        val bytes = SAMPLE_RATE * 2 * durationMs / 1000  // 16bit mono
        feedPcm(ByteArray(bytes))
    }
}
