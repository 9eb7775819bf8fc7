// Stand-in for the DashScope endpoint that AsrService and AiService call (OpenAI-compatible chat
// completions and the multimodal generation call); not the real service, no language model.
// Every answer is computed from the request:
// - audio (input_audio, a WAV): a transcript describing the sound, "" for silence;
// - no system message (AsrService's polish): the text after the instruction's blank line;
// - chat: the last user message quoted, with the count of transcript lines in the system prompt
//   and of the messages sent;
// - image: its declared type, byte size and, for PNG/JPEG, its pixel size.
package com.ixvono.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class DashScopeStub {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var seq = 0

    /** Pause before each streamed chunk, as a model that writes its reply over time. */
    @Volatile var chunkPauseMs = 0L

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/compatible-mode/v1/chat/completions") { ex -> handle(ex) { chat(ex, it) } }
        s.createContext("/api/v1/services/aigc/multimodal-generation/generation") { ex -> handle(ex) { image(ex, it) } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    private class BadRequest(msg: String) : Exception(msg)

    private fun handle(ex: HttpExchange, body: (JsonObject) -> Unit) {
        try {
            if (ex.requestMethod != "POST") return send(ex, 405, error("只接受 POST"))
            // Any value after "Bearer " passes here, unlike the real service, which rejects an
            // unknown API key.
            if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true)
                return send(ex, 401, error("缺少 API Key"))
            val req = try { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
                catch (e: Exception) { throw BadRequest("请求不是 JSON 对象") }
            body(req)
        } catch (e: BadRequest) {
            send(ex, 400, error(e.message.orEmpty()))
        } catch (e: Exception) {
            runCatching { send(ex, 500, error("${e.javaClass.simpleName}: ${e.message}")) }
        } finally {
            ex.close()
        }
    }

    private fun error(msg: String) = buildJsonObject {
        putJsonObject("error") { put("message", msg); put("type", "invalid_request_error") }
        put("code", "InvalidParameter"); put("message", msg)
    }.toString()

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun chat(ex: HttpExchange, req: JsonObject) {
        val model = req["model"]?.jsonPrimitive?.contentOrNull ?: throw BadRequest("缺少 model")
        val messages = (req["messages"] as? JsonArray)?.map { it.jsonObject } ?: throw BadRequest("缺少 messages")
        val reply = replyTo(messages)
        val id = "chatcmpl-stub-${++seq}"
        if (req["stream"]?.jsonPrimitive?.booleanOrNull != true) {
            return send(ex, 200, buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("model", model)
                putJsonArray("choices") { addJsonObject {
                    put("index", 0); put("finish_reason", "stop")
                    putJsonObject("message") { put("role", "assistant"); put("content", reply) }
                } }
            }.toString())
        }
        // Server-sent events: one chunk per few characters, a closing chunk, then [DONE].
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(content: String?, finish: String?) {
            val chunk = buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk"); put("model", model)
                putJsonArray("choices") { addJsonObject {
                    put("index", 0)
                    putJsonObject("delta") { if (content != null) put("content", content) }
                    put("finish_reason", finish)
                } }
            }
            out.write("data: $chunk\n\n".toByteArray()); out.flush()
        }
        reply.codePoints().toArray().toList().chunked(STREAM_CHARS).forEach { cps ->
            Thread.sleep(chunkPauseMs)
            event(String(cps.toIntArray(), 0, cps.size), null)
        }
        event(null, "stop")
        out.write("data: [DONE]\n\n".toByteArray()); out.flush()
    }

    private fun image(ex: HttpExchange, req: JsonObject) {
        if (req["model"]?.jsonPrimitive?.contentOrNull == null) throw BadRequest("缺少 model")
        val content = req["input"]?.jsonObject?.get("messages")?.jsonArray
            ?.flatMap { (it.jsonObject["content"] as? JsonArray).orEmpty() }.orEmpty()
        val url = content.firstNotNullOfOrNull { (it as? JsonObject)?.get("image")?.jsonPrimitive?.contentOrNull }
            ?: throw BadRequest("缺少 image")
        val answer = describeImage(url)
        send(ex, 200, buildJsonObject {
            putJsonObject("output") { putJsonArray("choices") { addJsonObject {
                put("finish_reason", "stop")
                putJsonObject("message") {
                    put("role", "assistant")
                    putJsonArray("content") { addJsonObject { put("text", answer) } }
                }
            } } }
            put("request_id", "stub-${++seq}")
        }.toString())
    }

    companion object {
        /** Characters per streamed chunk. */
        const val STREAM_CHARS = 4
        /** A 30 ms frame whose RMS is under this counts as silence (AsrService's own floor). */
        const val SILENCE_RMS = 50.0

        private val TRANSCRIPT_LINE = Regex("""^\[\d{2}:\d{2}] """, RegexOption.MULTILINE)

        /** The answer to a chat-completions request, from its messages. */
        fun replyTo(messages: List<JsonObject>): String {
            val audio = messages.flatMap { (it["content"] as? JsonArray).orEmpty() }
                .firstNotNullOfOrNull { (it as? JsonObject)?.get("input_audio")?.jsonObject?.get("data")?.jsonPrimitive?.contentOrNull }
            if (audio != null) {
                val wav = try { Base64.getDecoder().decode(audio.substringAfter(",")) }
                    catch (e: IllegalArgumentException) { throw BadRequest("input_audio 不是 base64") }
                return transcribeWav(wav)
            }
            val last = messages.lastOrNull { it.text("role") == "user" }?.text("content")
                ?: throw BadRequest("messages 中没有 user 文本消息")
            val system = messages.filter { it.text("role") == "system" }.joinToString("\n") { it.text("content").orEmpty() }
            // With no system message the instruction comes first in the user message and the text to
            // correct after a blank line; the corrected text is the text itself.
            if (messages.none { it.text("role") == "system" }) return last.substringAfter("\n\n").trim()
            val lines = TRANSCRIPT_LINE.findAll(system).count()
            val turns = messages.count { it.text("role") != "system" }
            return "收到：$last\n（今日转写 $lines 条，对话 $turns 条）"
        }

        private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

        /**
         * Transcript of a 16-bit PCM WAV: "" when every 30 ms frame is silent, else
         * "录音 D 秒：N 段语音，音量 L dBFS，音高约 F Hz" — D the whole length (one decimal), N the sounding
         * runs split by at least 200 ms of silence, L the mean RMS of sounding frames, F their
         * zero-crossing rate / 2 (first channel).
         */
        fun transcribeWav(wav: ByteArray): String {
            fun le(off: Int, n: Int) = (0 until n).sumOf { (wav[off + it].toInt() and 0xff) shl (8 * it) }
            if (wav.size < 12 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") throw BadRequest("音频不是 WAV")
            var off = 12
            var rate = 0; var channels = 0; var bits = 0; var data = -1; var dataLen = 0
            while (off + 8 <= wav.size) {
                val id = String(wav, off, 4); val len = le(off + 4, 4)
                if (len < 0) break
                if (id == "fmt " && off + 24 <= wav.size) { channels = le(off + 10, 2); rate = le(off + 12, 4); bits = le(off + 22, 2) }
                if (id == "data") { data = off + 8; dataLen = minOf(len, wav.size - data); break }
                off += 8 + len + (len and 1)
            }
            if (data < 0 || rate <= 0 || channels <= 0 || bits != 16) throw BadRequest("只支持 16 位 PCM WAV")
            val step = 2 * channels
            val count = dataLen / step
            val perFrame = maxOf(1, rate * 30 / 1000)
            fun sample(i: Int): Int { val p = data + i * step; return ((wav[p + 1].toInt() shl 8) or (wav[p].toInt() and 0xff)).toShort().toInt() }
            var sounding = 0; var sumRms = 0.0; var crossings = 0L
            var runs = 0; var quiet = 0
            for (f in 0 until count / perFrame) {
                var sq = 0.0; var zc = 0
                for (i in f * perFrame until (f + 1) * perFrame) {
                    val s = sample(i); sq += s.toDouble() * s
                    if (i > 0 && (s >= 0) != (sample(i - 1) >= 0)) zc++
                }
                val rms = sqrt(sq / perFrame)
                if (rms < SILENCE_RMS) { quiet++; continue }
                if (runs == 0 || quiet * 30 >= 200) runs++
                quiet = 0; sounding++; sumRms += rms; crossings += zc
            }
            if (sounding == 0) return ""
            val seconds = count.toDouble() / rate
            val db = (20 * log10(sumRms / sounding / 32768)).toInt()
            val hz = crossings * 1000 / (2 * 30 * sounding)
            return String.format(Locale.ROOT, "录音 %.1f 秒：%d 段语音，音量 %d dBFS，音高约 %d Hz", seconds, runs, db, hz)
        }

        /** "图片：MIME，N 字节[，PNG|JPEG W×H]" from a data URL. */
        fun describeImage(url: String): String {
            // Only base64 data URLs are read here, unlike the real service, which also takes an
            // image by http(s) URL.
            if (!url.startsWith("data:") || ";base64," !in url) throw BadRequest("image 须为 base64 data URL")
            val mime = url.substringAfter("data:").substringBefore(";base64,")
            val bytes = try { Base64.getDecoder().decode(url.substringAfter(";base64,")) }
                catch (e: IllegalArgumentException) { throw BadRequest("image 不是 base64") }
            if (bytes.isEmpty()) throw BadRequest("图片为空")
            return "图片：$mime，${bytes.size} 字节" + (pixelSize(bytes)?.let { "，$it" } ?: "")
        }

        private fun pixelSize(b: ByteArray): String? {
            fun be(off: Int, n: Int) = (0 until n).fold(0) { a, i -> (a shl 8) or (b[off + i].toInt() and 0xff) }
            if (b.size >= 24 && be(0, 4) == 0x89504E47.toInt() && String(b, 12, 4) == "IHDR") return "PNG ${be(16, 4)}×${be(20, 4)}"
            if (b.size < 4 || be(0, 2) != 0xFFD8) return null
            var off = 2
            while (off + 9 < b.size && b[off] == 0xFF.toByte()) {
                val marker = b[off + 1].toInt() and 0xff
                if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                    return "JPEG ${be(off + 7, 2)}×${be(off + 5, 2)}"
                off += 2 + be(off + 2, 2)
            }
            return null
        }

        @JvmStatic fun main(args: Array<String>) {
            val port = DashScopeStub().start(args.firstOrNull()?.toInt() ?: 0)
            println("DashScope stand-in on http://127.0.0.1:$port (set -Dixvono.dashscope=http://127.0.0.1:$port)")
            Thread.currentThread().join()
        }
    }
}
