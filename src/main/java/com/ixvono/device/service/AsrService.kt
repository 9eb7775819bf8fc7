/*
 * Transcribes a WAV recording through a chat-completions speech endpoint and can optionally tidy
 * the text with a second model call. transcribe reads the file and takes sample rate, channels and
 * bit depth from the header, falling back to defaults. splitBySilence then breaks long audio into
 * WAV pieces no larger than the request limit, cutting at quiet stretches where it can. Each piece
 * goes through asrOnce, and the non-blank results are joined with newlines before polishText.
 * Every request shares one OkHttpClient and one lenient Json decoder.
 */
package com.ixvono.device.service

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 长录音（>7MB）按静音点切片，每段独立调用，结果拼接。
 */
class AsrService {

    companion object {
        const val TAG = "AsrService"
        /** scheme://host:port 取自系统属性 ixvono.dashscope */
        val QWEN_API_URL: String get() =
            System.getProperty("ixvono.dashscope", "https://dashscope.aliyuncs.com") + "/compatible-mode/v1/chat/completions"
        const val ASR_MODEL = "qwen3-asr-flash"
        /** 单次 ASR 上限字节（7MB），base64 后约 9.8MB 单字段。 */
        const val ASR_MAX_BYTES = 7 * 1024 * 1024
        /** WAV header 字节数（标准 PCM 44B）。 */
        const val HEADER_LEN = 44
    }

    /**
     * Lenient decoding that ignores unknown keys lets AsrResponse keep only
     * choices[].message.content from the much larger reply.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * The 120 s read timeout covers the wait while a chunk of up to 7MB is being recognised.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * 转写 WAV 文件。
     */
    suspend fun transcribe(
        wavFile: File,
        apiKey: String = "YOUR_DASHSCOPE_API_KEY",
        polish: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        val wav = wavFile.readBytes()
        require(wav.size >= HEADER_LEN) { "音频数据不完整: ${wav.size}B" }

        // 解析元信息（标准 PCM 头偏移 22/24/34）
        val sr = readIntLE(wav, 24).takeIf { it in 8000..192000 } ?: 16000
        val ch = readShortLE(wav, 22).takeIf { it in 1..8 } ?: 1
        val bits = readShortLE(wav, 34).takeIf { it in 8..32 } ?: 16
        val bytesPerFrame = (bits / 8) * ch
        val totalData = wav.size - HEADER_LEN

        // Audio at or under the limit comes back as the untouched original file, so a short
        // recording costs one request.
        val chunks = splitBySilence(wav, sr, ch, bits, bytesPerFrame, totalData)
        Log.i(TAG, "ASR transcribe ${wav.size}B → ${chunks.size} chunks")

        val parts = mutableListOf<String>()
        chunks.forEachIndexed { i, chunk ->
            val text = asrOnce(chunk, apiKey)
            // Blank chunk results are dropped, so a failed or silent chunk adds no empty line.
            if (text.isNotBlank()) parts += text
            Log.i(TAG, "chunk ${i + 1}/${chunks.size}: ${text.take(30)}...")
        }
        val full = parts.joinToString("\n").trim()
        // Returning before polishText skips a network call when nothing was recognised.
        if (full.isEmpty()) return@withContext ""
        if (polish) polishText(full, apiKey) else full
    }

    /**
     * 单次 ASR 调用。
     */
    private suspend fun asrOnce(wav: ByteArray, apiKey: String): String {
        val dataUrl = "data:audio/wav;base64," + android.util.Base64.encodeToString(
            wav, android.util.Base64.NO_WRAP
        )
        val body = """{"model":"$ASR_MODEL","messages":[{"role":"user","content":[{"type":"input_audio","input_audio":{"data":"$dataUrl"}}]}],"stream":false,"asr_options":{"enable_itn":true}}"""
        val req = Request.Builder()
            .url(QWEN_API_URL)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .build()
        // execute() blocks the thread. This is acceptable only because transcribe has already
        // moved to Dispatchers.IO, and network exceptions here propagate to the caller.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read only for the log, and the chunk then counts as empty
                // text.
                val errBody = resp.body?.string().orEmpty()
                Log.w(TAG, "ASR HTTP ${resp.code}: $errBody")
                return ""
            }
            val respText = resp.body?.string() ?: return ""
            val parsed = try {
                json.decodeFromString<AsrResponse>(respText)
            } catch (e: Exception) {
                Log.w(TAG, "ASR parse error: ${e.message}")
                return ""
            }
            // Only the first choice is used. A missing message or a null content gives "".
            return parsed.choices.firstOrNull()?.message?.content.orEmpty()
        }
    }

    /**
     * 静音点切片：每 30ms RMS → 阈值 max(avg/8, 50) → 至少 200ms 的静音段取中点切。
     * 每片 PCM ≤ 7MB。
     */
    private fun splitBySilence(
        wav: ByteArray,
        sampleRate: Int,
        channels: Int,
        bits: Int,
        bytesPerFrame: Int,
        totalData: Int
    ): List<ByteArray> {
        // The limit is rounded down to whole sample frames so that no slice splits a sample. For
        // 16-bit mono, (7340032−44)/2·2 = 7339988 bytes.
        val maxPcm = ((ASR_MAX_BYTES - HEADER_LEN) / bytesPerFrame) * bytesPerFrame
        if (totalData <= maxPcm) return listOf(wav)

        val frameMs = 30
        // At 16000 Hz this gives 480 samples per 30 ms window. With 2 bytes per frame, that is 960
        // bytes per window.
        val samplesPerFrame = max(1, sampleRate * frameMs / 1000)
        val bytesPerSamplingFrame = samplesPerFrame * bytesPerFrame
        val numFrames = totalData / bytesPerSamplingFrame
        if (numFrames == 0) return listOf(wav)

        // 每帧 RMS 能量
        val rms = FloatArray(numFrames)
        var globalSumRms = 0.0
        for (f in 0 until numFrames) {
            var sumSq = 0L
            val base = HEADER_LEN + f * bytesPerSamplingFrame
            for (s in 0 until samplesPerFrame) {
                val off = base + s * bytesPerFrame
                // Each window is measured by reading two little-endian bytes at the start of each
                // sample frame, which is the first channel.
                val sample = readShortLE(wav, off).toLong()
                // The sum is kept as a Long. 480 squared 16-bit samples add up to about 5e11,
                // which would overflow an Int.
                sumSq += sample * sample
            }
            val r = Math.sqrt(sumSq.toDouble() / samplesPerFrame)
            rms[f] = r.toFloat()
            globalSumRms += r
        }
        // The threshold is one eighth of the mean window RMS, but never below 50. A mean of 800
        // gives 100, while a mean of 200 gives 25, which is raised to 50.
        val threshold = max(globalSumRms / numFrames / 8.0, 50.0)
        // Integer division gives 6 windows, so a run of 180 ms of quiet already qualifies.
        val silenceFramesNeeded = max(1, 200 / frameMs)

        // 找静音段中点作切点（字节偏移）
        val cutPoints = ArrayList<Int>()
        var inSilence = false
        var silenceStart = -1
        for (f in 0 until numFrames) {
            // A run of silence is closed only when a loud window follows it. Silence that lasts
            // until the end of the recording therefore produces no cut point.
            val isSilent = rms[f] < threshold
            if (isSilent) {
                if (!inSilence) {
                    inSilence = true
                    silenceStart = f
                }
            } else {
                if (inSilence) {
                    val silenceLen = f - silenceStart
                    if (silenceLen >= silenceFramesNeeded) {
                        // Cut points are byte offsets into the PCM data, not into the file, and
                        // they are whole windows. For a silence spanning windows 10 to 19 with
                        // 960-byte windows, (10+20)/2·960 = 14400.
                        val mid = ((silenceStart + f) / 2) * bytesPerSamplingFrame
                        cutPoints += mid
                    }
                    inSilence = false
                    silenceStart = -1
                }
            }
        }

        // 按切点分段，每段再切成 ≤ maxPcm 的片
        val chunks = mutableListOf<ByteArray>()
        // Fixed endpoints at 0 and totalData make the segments cover all the PCM exactly once.
        val boundaries = listOf(0) + cutPoints + listOf(totalData)
        for (bi in 0 until boundaries.size - 1) {
            var cursor = boundaries[bi]
            val segEnd = boundaries[bi + 1]
            // Any segment still longer than maxPcm is cut into consecutive pieces of maxPcm bytes,
            // ignoring silence, with a shorter remainder at the end.
            while (cursor < segEnd) {
                val take = min(maxPcm, segEnd - cursor)
                chunks += sliceToWav(wav, HEADER_LEN, sampleRate, bits, channels,
                    cursor, cursor + take)
                cursor += take
            }
        }
        // If no chunks are produced, the function falls back to sending the whole file as a single
        // piece.
        if (chunks.isEmpty()) return listOf(wav)
        return chunks
    }

    /** PCM 字节段 [pcmStart, pcmEnd) 转 WAV。 */
    private fun sliceToWav(
        wav: ByteArray,
        dataOffset: Int,
        sampleRate: Int,
        bits: Int,
        channels: Int,
        pcmStart: Int,
        pcmEnd: Int
    ): ByteArray {
        // The PCM offsets from splitBySilence are relative to the data, so the header length is
        // added here to index into the file bytes.
        val pcm = wav.copyOfRange(dataOffset + pcmStart, dataOffset + pcmEnd)
        return pcmToWav(pcm, sampleRate, bits, channels)
    }

    /**
     * Qwen 文本润色。
     * 模型名固定为 "qwen3.5-omni-flash"，失败或长度异常时 fallback 原文。
     */
    private suspend fun polishText(rawText: String, apiKey: String): String {
        // Text shorter than 4 characters is returned as-is, without a request.
        if (rawText.length < 4) return rawText
        val systemPrompt = "你是ASR语音转写文本的校对助手。请只做最小限度的修正：补充或修正标点、合理分句、修正明显的同音错别字。严禁增删任何信息，严禁改写原意，严禁扩写或总结，保留口语风格与原始用词。直接输出修正后的纯文本，不要任何解释。"
        // content 作为 JSON 字符串转义后再拼入 body
        val content = JsonPrimitive("$systemPrompt\n\n$rawText").toString()
        val body = """{"model":"qwen3.5-omni-flash","messages":[{"role":"user","content":$content}],"temperature":0.1,"stream":false}"""
        val req = Request.Builder()
            .url(QWEN_API_URL)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return rawText
                val text = resp.body?.string() ?: return rawText
                // The reply has the same shape as the ASR reply, so AsrResponse is reused. A parse
                // failure is caught below and the raw text is returned.
                val parsed = json.decodeFromString<AsrResponse>(text)
                val polished = parsed.choices.firstOrNull()?.message?.content?.trim().orEmpty()
                if (polished.isEmpty()) return rawText
                // A polished text must stay between 0.5 and 1.3 times the raw length. For example,
                // 100 raw characters becoming 140 gives a ratio of 1.4, so the raw text is kept.
                val ratio = polished.length.toDouble() / max(1, rawText.length)
                if (ratio < 0.5 || ratio > 1.3) {
                    Log.w(TAG, "polish length anomaly ratio=${"%.2f".format(ratio)}, fallback")
                    return rawText
                }
                return polished
            }
        } catch (e: Exception) {
            Log.w(TAG, "polish failed: ${e.message}, fallback raw")
            return rawText
        }
    }

    /** PCM raw bytes → WAV 字节数组。 */
    private fun pcmToWav(pcm: ByteArray, sampleRate: Int, bits: Int, channels: Int): ByteArray {
        val dataSize = pcm.size
        val totalSize = HEADER_LEN + dataSize
        val out = ByteArray(totalSize)
        val bytesPerFrame = (bits / 8) * channels
        val bytesPerSec = sampleRate * bytesPerFrame
        var o = 0
        // "RIFF"
        writeStr(out, o, "RIFF"); o += 4
        // The RIFF size field counts everything after the "RIFF" tag and this field itself, hence
        // the 8 is subtracted.
        writeIntLE(out, o, totalSize - 8); o += 4
        writeStr(out, o, "WAVE"); o += 4
        writeStr(out, o, "fmt "); o += 4
        // A fmt chunk of 16 bytes with format tag 1 is the plain PCM layout that the 44-byte
        // header length assumes.
        writeIntLE(out, o, 16); o += 4
        writeShortLE(out, o, 1); o += 2  // PCM
        writeShortLE(out, o, channels); o += 2
        writeIntLE(out, o, sampleRate); o += 4
        writeIntLE(out, o, bytesPerSec); o += 4
        // This is the block align, the bytes per sample frame: 2 for 16-bit mono.
        writeShortLE(out, o, channels * bits / 8); o += 2
        writeShortLE(out, o, bits); o += 2
        writeStr(out, o, "data"); o += 4
        writeIntLE(out, o, dataSize); o += 4
        System.arraycopy(pcm, 0, out, o, dataSize)
        return out
    }

    private fun writeIntLE(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v and 0xff).toByte()
        buf[off + 1] = ((v shr 8) and 0xff).toByte()
        buf[off + 2] = ((v shr 16) and 0xff).toByte()
        buf[off + 3] = ((v shr 24) and 0xff).toByte()
    }

    private fun writeShortLE(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v and 0xff).toByte()
        buf[off + 1] = ((v shr 8) and 0xff).toByte()
    }

    private fun writeStr(buf: ByteArray, off: Int, s: String) {
        s.toByteArray(Charsets.US_ASCII).copyInto(buf, off)
    }

    private fun readIntLE(buf: ByteArray, off: Int): Int {
        return (buf[off].toInt() and 0xff) or
            ((buf[off + 1].toInt() and 0xff) shl 8) or
            ((buf[off + 2].toInt() and 0xff) shl 16) or
            ((buf[off + 3].toInt() and 0xff) shl 24)
    }

    private fun readShortLE(buf: ByteArray, off: Int): Int {
        val u = (buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8)
        // The unsigned value is converted to a signed 16-bit value. For example, 0xFFFF (65535)
        // becomes −1, so quiet negative samples square to small numbers.
        return if (u > 32767) u - 65536 else u
    }

    /**
     * The default values let a reply with missing fields decode to empty results instead of
     * throwing.
     */
    @Serializable
    data class AsrResponse(val choices: List<AsrChoice> = emptyList())

    @Serializable
    data class AsrChoice(val message: AsrMessage? = null)

    @Serializable
    data class AsrMessage(val content: String? = null)
}
