/*
 * Streams a chat reply as speech over a WebSocket: chat opens a socket, sends one chat payload
 * when it opens, and routes each incoming JSON frame to handleMessage. handleMessage forwards text
 * deltas, feeds base64 audio into an AudioPlayer, and ends the session through finish or cleanup.
 * The fields scope, ws and player hold the single current session, and state is volatile because
 * socket callbacks read and write it. The message, close and failure callbacks compare their
 * captured player with the player field, so events from a replaced session are ignored. speak
 * wraps chat with a one-message user history.
 */
package com.ixvono.device.service

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// WebSocket TTS 流式服务。
//
// 协议（网关 ws://host/api/tts）：
//   1. 客户端连上后发 {type:"chat", sysFull, voice, history:[{role,content},...]}
//   2. 网关流式返回 {type:"text", delta:"..."} 与 {type:"audio", data:"<base64 chunk>"}（多条）
//   3. 末尾 {type:"done"}，客户端进入等待"最后一段播完"。
//   4. 出错：{type:"error", message:"..."}。
//
// 入口：
//   [chat] 主流程：拼完整对话历史 + 系统提示，流式播放（带"等最后一段放完自然结束"）
//   [speak] 极简封装：只有一句话用户输入时用
class TtsService {
    companion object {
        const val TAG = "TtsService"
        const val DEFAULT_TTS_HOST    = "203.0.113.50"
        const val DEFAULT_TTS_PORT    = 3000
        const val TTS_PATH            = "/api/tts"
        const val VOICE               = "Tina"
    }

    /**
     * CONNECTING lasts until the first non-empty audio chunk, then PLAYING follows. DONE is set
     * once finish runs, ERROR after a failure or an error frame, and IDLE after stop.
     */
    enum class State { IDLE, CONNECTING, PLAYING, DONE, ERROR }

    private var scope: CoroutineScope? = null
    private var ws: WebSocket? = null
    private var player: AudioPlayer? = null

    @Volatile var state = State.IDLE
        private set

    // ---------- 主入口：聊天（带 system+history）----------
    fun chat(
        ttsBase: String = System.getProperty("ixvono.tts", "ws://$DEFAULT_TTS_HOST:$DEFAULT_TTS_PORT") + TTS_PATH,
        token: String = "",
        history: List<ChatMessage> = emptyList(),
        sysFull: String = "",
        voice: String = VOICE,
        onText: (String) -> Unit = {},
        onPlaying: () -> Unit = {},
        onDone: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Only a CONNECTING or PLAYING session is stopped first; in any other state the fields
        // below are simply overwritten.
        if (state == State.CONNECTING || state == State.PLAYING) stop()
        val p = AudioPlayer()
        player = p
        // Nothing launches on this scope here; cleanup and stop cancel it and clear the field.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        state = State.CONNECTING
        // The token goes into a URL-encoded query parameter, e.g. "a b&c" becomes ?token=a+b%26c.
        // An empty token leaves the base URL unchanged.
        val url = if (token.isNotEmpty()) "$ttsBase?token=${URLEncoder.encode(token, "UTF-8")}" else ttsBase

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url).build()

        // 日志里不带 token
        Log.i(TAG, "connect WS: $ttsBase")
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // History entries are copied into the array in list order; an empty history sends
                // an empty array.
                val payload = JSONObject().apply {
                    put("type", "chat")
                    put("sysFull", sysFull)
                    put("voice", voice)
                    val arr = JSONArray()
                    history.forEach { h ->
                        val o = JSONObject().apply {
                            put("role", h.role)
                            put("content", h.content)
                        }
                        arr.put(o)
                    }
                    put("history", arr)
                }
                webSocket.send(payload.toString())
                Log.i(TAG, "chat sent history=${history.size}")
            }

            // A session that stop() or a newer chat replaced has another player; its socket's
            // late events are dropped so they cannot touch the current session.
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (p !== player) return
                handleMessage(text, onText, onPlaying, onDone, onError, p)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Logging comes before the session check, so closes of replaced sockets still show
                // up in the log.
                Log.i(TAG, "WS closed $code $reason")
                if (p !== player) return
                // A normal close also ends the session through finish. If a done frame already set
                // DONE, finish returns at once.
                finish(p, onDone, onError)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WS failure: ${t.message}")
                if (p !== player) return
                state = State.ERROR
                onError("TTS连接失败: ${t.message}")
                cleanup(p)
            }
        })
    }

    private fun handleMessage(
        text: String,
        onText: (String) -> Unit, onPlaying: () -> Unit,
        onDone: () -> Unit, onError: (String) -> Unit, p: AudioPlayer
    ) {
        // Frames that are not valid JSON are dropped without notice, and the when has no else, so
        // unknown types are ignored too.
        val json = try { JSONObject(text) } catch (e: Exception) { return }
        when (json.optString("type")) {
            "text" -> { val d = json.optString("delta"); if (d.isNotEmpty()) onText(d) }
            "audio" -> {
                val b64 = json.optString("data")
                if (b64.isNotEmpty()) {
                    // The first non-empty audio chunk moves CONNECTING to PLAYING and fires
                    // onPlaying. Later chunks find PLAYING and only feed audio.
                    if (state == State.CONNECTING) { state = State.PLAYING; onPlaying() }
                    p.feedBase64(b64)
                }
            }
            "done" -> finish(p, onDone, onError)
            "error" -> {
                // The fallback text is used only when the frame has no message key.
                val msg = json.optString("message", "未知TTS错误")
                state = State.ERROR; onError(msg); cleanup(p)
            }
        }
    }

    private fun finish(p: AudioPlayer, onDone: () -> Unit, onError: (String) -> Unit) {
        // DONE is a once-only guard: a done frame followed by the socket's onClosed would
        // otherwise run p.finish and onDone twice.
        if (state == State.DONE) return
        state = State.DONE
        try {
            // onDone is handed to the player's finish rather than called here, so the player
            // decides when it runs.
            p.finish { onDone() }
        } catch (e: Exception) {
            onError("播放结束异常: ${e.message}")
        }
        // Closing with code 1000 leads to onClosed, which then returns early on the DONE guard
        // above.
        closeWs()
    }

    private fun cleanup(p: AudioPlayer) {
        // Unlike finish, this stops audio at once and cancels the scope; the caller sets state
        // before calling.
        p.stop(); closeWs(); scope?.cancel(); scope = null
    }
    /**
     * Close errors are swallowed and the field is cleared either way, so a second call finds null
     * and does nothing.
     */
    private fun closeWs() { try { ws?.close(1000, "stop") } catch (_: Exception) {} ; ws = null }

    fun stop() {
        state = State.IDLE
        closeWs()
        player?.stop()
        // With player null, any callback still arriving from the old socket fails its p !== player
        // check.
        player = null
        scope?.cancel(); scope = null
    }

    // ---------- 简化入口：只有一句话用户输入 ----------
    fun speak(
        text: String,
        ttsBase: String = System.getProperty("ixvono.tts", "ws://$DEFAULT_TTS_HOST:$DEFAULT_TTS_PORT") + TTS_PATH,
        token: String = "",
        onDone: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // sysFull is empty, and voice, onText and onPlaying keep chat's defaults.
        chat(ttsBase, token, listOf(ChatMessage("user", text)), sysFull = "", onDone = onDone, onError = onError)
    }
}
