/*
 * Captures 16 kHz, 16-bit mono microphone audio with AudioRecord and keeps every frame in memory.
 * It can also stop on its own after a stretch of silence. start() runs the read loop on the IO
 * dispatcher and suspends until that loop ends, so stop() or cancel() must be called from another
 * coroutine. The shared state flow tells the loop when to exit. stop() then writes the collected
 * chunks to a WAV file, while cancel() discards them.
 */
package com.ixvono.device.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Phone 端音频录制器
 *
 * - start() / stop() / cancel() 方法
 * - stop() 后将录制的 PCM 封装为 WAV
 * - 录制中每帧 PCM 通过 onChunk 回调
 *
 * 采样率 16kHz / 16bit / 单声道
 */
class AudioRecorder(
    private val appContext: Context
) {
    /**
     * RECORDING is set only once the device is capturing. STOPPING asks the loop to exit, and the
     * loop's finally block always returns the state to IDLE.
     */
    enum class State { IDLE, RECORDING, STOPPING }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    val isRecording: Boolean get() = _state.value == State.RECORDING

    private var recorder: AudioRecord? = null
    private var job: Job? = null
    /**
     * Holds one copied chunk per read, in capture order. totalBytes is the running sum of their
     * lengths. Both are reset by start() and cancel() and read by buildWav().
     */
    private var pcmBuffer: MutableList<ByteArray> = mutableListOf()
    private var totalBytes: Long = 0

    companion object {
        const val TAG = "AudioRecorder"
        const val SAMPLE_RATE = 16000
        const val CHANNELS = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_SAMPLES = 320    // 20ms at 16kHz
        /**
         * 320 samples × 2 bytes = 640 bytes per 20 ms frame.
         */
        const val FRAME_BYTES = FRAME_SAMPLES * 2  // 16bit = 2 bytes per sample

        /** 计算一帧 16bit PCM 的音量（0-100） */
        fun calcVolume(chunk: ByteArray): Int {
            if (chunk.size < 2) return 0
            var sum = 0L
            // Walks the bytes in pairs, so a trailing odd byte is ignored. The divisor chunk.size
            // / 2 matches the number of pairs read.
            for (i in 0 until chunk.size - 1 step 2) {
                // Builds a little-endian sample from the low byte, masked to unsigned, and the
                // high byte shifted up.
                val sample = (chunk[i].toInt() and 0xFF) or (chunk[i + 1].toInt() shl 8)
                val signed = if (sample > 32767) sample - 65536 else sample
                sum += signed.toLong() * signed
            }
            // Divides the RMS by 327 so that full scale (32767) maps to about 100. For example, a
            // steady amplitude of 3270 gives 10, and results are capped at 100.
            return minOf(100, (Math.sqrt(sum.toDouble() / (chunk.size / 2)) / 327.0).toInt())
        }

    }

    // ─────────────────────────────────────────────────────────────────────
    // 录制控制
    // ─────────────────────────────────────────────────────────────────────

    /**
     * 开始录制
     * @param onChunk 每帧 PCM 数据回调（主线程）
     * @param onSilence 静音超过 silenceThresholdMs 时回调（主线程），为 null 时不做静音检测
     */
    suspend fun start(
        onChunk: (ByteArray) -> Unit = {},
        onSilence: (() -> Unit)? = null,
        silenceThresholdMs: Long = 2000L
    ) {
        withContext(Dispatchers.IO) {
            // A second call while already recording returns at once and leaves the current buffer
            // untouched.
            if (_state.value == State.RECORDING) return@withContext
            pcmBuffer.clear()
            totalBytes = 0

            // Uses at least four frames (2560 bytes), even when the platform minimum is smaller.
            val bufSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING), FRAME_BYTES * 4)

            val r = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNELS, ENCODING, bufSize
                )
            } catch (e: Exception) {
                Log.e(TAG, "AudioRecord init failed", e)
                // The exception is rethrown after logging, and the state stays IDLE.
                throw e
            }

            // A recorder that failed to initialize is released before throwing, so no native
            // handle is kept.
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                r.release()
                throw IllegalStateException("AudioRecord not initialized")
            }

            recorder = r
            r.startRecording()
            _state.value = State.RECORDING
            Log.i(TAG, "recording started buffer=$bufSize")

            val buf = ByteArray(FRAME_BYTES)
            var silenceStart: Long? = null

            try {
                while (isActive && _state.value == State.RECORDING) {
                    // Blocks until up to 640 bytes arrive. A zero or negative result, which
                    // includes error codes, ends the loop.
                    val n = r.read(buf, 0, FRAME_BYTES)
                    if (n <= 0) break
                    // buf is reused on every read, so each stored or delivered chunk must be its
                    // own copy trimmed to n bytes.
                    val chunk = buf.copyOf(n)
                    pcmBuffer.add(chunk)
                    totalBytes += n

                    // 回调（主线程）
                    withContext(Dispatchers.Main) { onChunk(chunk) }

                    // 静音检测
                    if (onSilence != null) {
                        val rms = calcRms(chunk)
                        // Silence is timed by wall clock from the first quiet frame, and any
                        // louder frame resets the timer. With the default 2000 ms, the stop fires
                        // on the first quiet frame after roughly 100 consecutive quiet 20 ms
                        // frames.
                        if (rms < 50.0) {  // RMS 低于此值视为静音
                            if (silenceStart == null) {
                                silenceStart = System.currentTimeMillis()
                            } else if ((System.currentTimeMillis() - silenceStart) > silenceThresholdMs) {
                                // 静音超时，停止录制
                                Log.i(TAG, "silence detected at ${totalBytes}B")
                                // The state is set before onSilence runs, so the callback already
                                // sees STOPPING. Buffered audio is kept for a later stop().
                                _state.value = State.STOPPING
                                withContext(Dispatchers.Main) { onSilence.invoke() }
                                break
                            }
                        } else {
                            silenceStart = null
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "recording error", e)
            } finally {
                try { r.stop() } catch (_: Exception) {}
                try { r.release() } catch (_: Exception) {}
                recorder = null
                if (_state.value != State.IDLE) _state.value = State.IDLE
                Log.i(TAG, "recording ended totalBytes=$totalBytes")
            }
        }
    }

    /**
     * 停止录制并返回 WAV 文件（格式：16kHz/16bit/mono PCM）
     */
    suspend fun stop(): File? {
        _state.value = State.STOPPING
        job?.cancel()
        // Gives the loop time to notice STOPPING and finish its current 20 ms read before the
        // buffer is read.
        delay(100)
        return buildWav()
    }

    /** 取消录制（不生成文件） */
    fun cancel() {
        _state.value = State.STOPPING
        job?.cancel()
        // Emptying the buffer makes a later stop() return null instead of a file.
        pcmBuffer.clear()
        totalBytes = 0
    }

    // ─────────────────────────────────────────────────────────────────────
    // PCM → WAV 封装
    // ─────────────────────────────────────────────────────────────────────

    /** 将已录制的 PCM 封装为 WAV */
    private suspend fun buildWav(): File? = withContext(Dispatchers.IO) {
        if (pcmBuffer.isEmpty()) return@withContext null

        // The length is the smaller of totalBytes and the actual stored bytes, so the copy below
        // cannot overrun pcmData.
        val pcmData = ByteArray(totalBytes.toInt().coerceAtMost(pcmBuffer.sumOf { it.size }))
        var pos = 0
        for (chunk in pcmBuffer) {
            System.arraycopy(chunk, 0, pcmData, pos, minOf(chunk.size, pcmData.size - pos))
            pos += chunk.size
            if (pos >= pcmData.size) break
        }

        // Files go to the app-private sounds directory, which is created if it is missing. Each
        // name carries the current millisecond time.
        val outDir = File(appContext.filesDir, "sounds").also { it.mkdirs() }
        val outFile = File(outDir, "rec_${System.currentTimeMillis()}.wav")

        // WAV header: 44 bytes
        val dataSize = pcmData.size
        FileOutputStream(outFile).use { fos ->
            fun writeStr(s: String) =
                fos.write(s.toByteArray(Charsets.US_ASCII))

            fun writeIntLE(v: Int) {
                fos.write(v and 0xFF)
                fos.write((v shr 8) and 0xFF)
                fos.write((v shr 16) and 0xFF)
                fos.write((v shr 24) and 0xFF)
            }

            fun writeShortLE(v: Int) {
                fos.write(v and 0xFF)
                fos.write((v shr 8) and 0xFF)
            }

            // RIFF chunk
            writeStr("RIFF")
            // The RIFF size counts everything after its first 8 bytes, that is, the remaining 36
            // header bytes plus the data. One second of audio (32000 bytes) gives 32036.
            writeIntLE(dataSize + 36)
            writeStr("WAVE")
            // fmt chunk
            writeStr("fmt ")
            writeIntLE(16)                // chunk size
            writeShortLE(1)               // PCM
            writeShortLE(1)               // mono
            writeIntLE(SAMPLE_RATE)       // sample rate
            // 16000 samples/s × 2 bytes = 32000 bytes/s. Block align is 2 bytes per mono 16-bit
            // sample.
            writeIntLE(SAMPLE_RATE * 2)   // byte rate
            writeShortLE(2)               // block align
            writeShortLE(16)              // bits per sample
            // data chunk
            writeStr("data")
            writeIntLE(dataSize)
            fos.write(pcmData)
        }

        Log.i(TAG, "WAV saved: ${outFile.absolutePath} size=${outFile.length()}")
        outFile
    }

    // ─────────────────────────────────────────────────────────────────────
    // 工具
    // ─────────────────────────────────────────────────────────────────────

    private fun calcRms(chunk: ByteArray): Double {
        if (chunk.size < 2) return 0.0
        var sum = 0L
        // Combines bytes the same way as calcVolume. It returns the raw RMS in sample units, and
        // start() compares that value against 50.
        for (i in 0 until chunk.size step 2) {
            val s = (chunk[i].toInt() and 0xFF) or (chunk[i + 1].toInt() shl 8)
            val signed = if (s > 32767) s - 65536 else s
            sum += signed.toLong() * signed
        }
        return Math.sqrt(sum / (chunk.size / 2).toDouble())
    }
}
