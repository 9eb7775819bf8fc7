// Stand-in for the TTS gateway that TtsService talks to over a WebSocket at /api/tts; not the real
// service, no speech synthesis. It takes the `chat` message and speaks the last history message:
// `text` deltas of a few characters, each followed by an `audio` chunk of 16-bit PCM at 24 kHz
// mono, MS_PER_CHAR ms per character (a tone for a letter or digit, silence otherwise), then
// `done`. A message it can't take gets `error`.
package com.ixvono.stubs

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class TtsGatewayStub {
    private var server: MockWebServer? = null

    private val said = CopyOnWriteArrayList<String>()
    /** Every text spoken so far, in order. */
    val spoken: List<String> get() = said

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath == "/api/tts") MockResponse().withWebSocketUpgrade(Session())
                else MockResponse().setResponseCode(404)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return s.port
    }

    fun stop() { server?.shutdown(); server = null }

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { null }
            val type = (msg?.get("type") as? JsonPrimitive)?.contentOrNull
            val say = (msg?.get("history") as? JsonArray)?.lastOrNull()
                ?.let { ((it as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull }?.trim()
            if (type != "chat" || say.isNullOrEmpty()) {
                webSocket.send(event("error", "message", if (type != "chat") "不支持的消息类型: $type" else "没有要朗读的文字"))
                return
            }
            said += say
            say.codePoints().toArray().toList().chunked(CHARS_PER_CHUNK).forEach { cps ->
                webSocket.send(event("text", "delta", String(cps.toIntArray(), 0, cps.size)))
                webSocket.send(event("audio", "data", Base64.getEncoder().encodeToString(pcm(cps))))
            }
            webSocket.send(buildJsonObject { put("type", "done") }.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }

    private fun event(type: String, key: String, value: String) =
        buildJsonObject { put("type", type); put(key, value) }.toString()

    companion object {
        const val SAMPLE_RATE = 24000
        const val MS_PER_CHAR = 100
        const val CHARS_PER_CHUNK = 4

        /** PCM for these characters: per character MS_PER_CHAR ms of a 200 + (code % 600) Hz tone, or silence. */
        fun pcm(codePoints: List<Int>): ByteArray {
            val per = SAMPLE_RATE * MS_PER_CHAR / 1000
            val out = ByteArray(codePoints.size * per * 2)
            codePoints.forEachIndexed { c, cp ->
                if (!Character.isLetterOrDigit(cp)) return@forEachIndexed
                val hz = 200 + cp % 600
                for (i in 0 until per) {
                    val v = (8000 * sin(2 * PI * hz * i / SAMPLE_RATE)).toInt()
                    val o = (c * per + i) * 2
                    out[o] = v.toByte(); out[o + 1] = (v shr 8).toByte()
                }
            }
            return out
        }

        @JvmStatic fun main(args: Array<String>) {
            val port = TtsGatewayStub().start(args.firstOrNull()?.toInt() ?: 0)
            println("TTS gateway stand-in on ws://127.0.0.1:$port/api/tts (set -Dixvono.tts=ws://127.0.0.1:$port)")
            Thread.currentThread().join()
        }
    }
}
