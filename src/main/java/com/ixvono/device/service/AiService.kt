/*
 * Talks to DashScope over HTTP: chat returns one whole reply, chatStream reads an SSE stream and
 * reports each text delta as it arrives, and sendImageMessage asks a vision model to describe an
 * image. Both chat paths build their body in chatBody, which puts a system message carrying
 * today's transcripts from TranscriptRepository ahead of the history. Every request goes through
 * post with a Bearer key and runs on the shared OkHttpClient inside Dispatchers.IO. A non-2xx
 * status throws IOException with up to 200 characters of the body, and a blank reply becomes
 * NO_REPLY.
 */
package com.ixvono.device.service

import com.ixvono.device.repository.TranscriptRepository
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * AI 对话服务（DashScope，OpenAI 兼容 chat completions；识图走 DashScope 多模态生成接口）。
 * 系统提示携带用户今日的录音转写。
 */
class AiService(private val transcriptRepo: TranscriptRepository) {

    /**
     * Each entry's model string becomes the request's model field.
     */
    enum class Type(val model: String) { QWEN("qwen-plus") }

    companion object {
        const val TAG = "AiService"
        /**
         * Key used by chat and sendImageMessage, and by chatStream when userKey is null.
         */
        const val DEFAULT_API_KEY = "YOUR_DASHSCOPE_API_KEY"
        const val VISION_MODEL = "qwen-vl-plus"
        /** 回复没有内容时返回的文字（ToolsViewModel 以此判断空回复）。 */
        const val NO_REPLY = "无回复"
        const val SYSTEM_PROMPT = "你是用户的随身 AI 助手，回答简洁、准确，使用中文。"
        const val IMAGE_PROMPT = "请描述这张图片的内容，并指出其中的关键信息。"

        /** scheme://host:port 取自系统属性 ixvono.dashscope */
        private val baseUrl: String get() = System.getProperty("ixvono.dashscope", "https://dashscope.aliyuncs.com")
        /**
         * These getters reread the system property on every access, so a changed ixvono.dashscope
         * applies to the next request.
         */
        val CHAT_URL: String get() = "$baseUrl/compatible-mode/v1/chat/completions"
        val MULTIMODAL_URL: String get() = "$baseUrl/api/v1/services/aigc/multimodal-generation/generation"
    }

    /**
     * ignoreUnknownKeys lets the response classes declare only the fields read here.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * The 120-second read timeout limits the wait between received bytes, which matters for slow
     * streams; it does not cap the length of the whole reply.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 一次性回复。 */
    suspend fun chat(history: List<ChatMessage>, type: Type): String = withContext(Dispatchers.IO) {
        val body = chatBody(history, type, stream = false)
        client.newCall(post(CHAT_URL, body, DEFAULT_API_KEY)).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("AI HTTP ${resp.code}: ${text.take(200)}")
            // Only the first choice's message content is used; a missing choice gives null and so
            // NO_REPLY.
            val reply = json.decodeFromString<ChatCompletionResponse>(text)
                .choices.firstOrNull()?.message?.content
            if (reply.isNullOrBlank()) NO_REPLY else reply
        }
    }

    /**
     * 流式回复（SSE）：每收到一段增量文字就回调 [onChunk]（传增量，不是累计文本），返回完整回复。
     * [userKey] 为空时用默认 Key。
     */
    suspend fun chatStream(
        history: List<ChatMessage>,
        type: Type,
        onChunk: (String) -> Unit,
        userKey: String?,
    ): String = withContext(Dispatchers.IO) {
        val body = chatBody(history, type, stream = true)
        // newBuilder copies the POST request, so only the Accept header is added to it.
        val req = post(CHAT_URL, body, userKey ?: DEFAULT_API_KEY).newBuilder()
            .header("Accept", "text/event-stream")
            .build()
        val full = StringBuilder()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException("AI HTTP ${resp.code}: ${resp.body?.string().orEmpty().take(200)}")
            }
            // With no body the loop is skipped, full stays empty and the result is NO_REPLY.
            val source = resp.body?.source() ?: return@use
            while (true) {
                val line = source.readUtf8Line() ?: break
                // Only "data:" lines carry payloads; blank separators and other SSE fields are
                // skipped, and a "[DONE]" payload ends the stream.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // A chunk that fails to parse is logged and skipped, so one bad event does not end
                // the stream.
                val delta = try {
                    json.decodeFromString<ChatCompletionChunk>(data).choices.firstOrNull()?.delta?.content
                } catch (e: Exception) {
                    AppLogger.w(TAG, "SSE 解析失败: ${data.take(80)}")
                    null
                }
                if (delta.isNullOrEmpty()) continue
                // 调用方已取消时不再回调
                ensureActive()
                full.append(delta)
                onChunk(delta)
            }
        }
        // Deltas are concatenated in arrival order, e.g. "你" then "好" returns "你好".
        if (full.isBlank()) NO_REPLY else full.toString()
    }

    /** 识图：图片以 data URL 发给多模态模型，返回文字回复。 */
    suspend fun sendImageMessage(b64: String, mimeType: String): String = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("model", VISION_MODEL)
            putJsonObject("input") {
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("content") {
                            // With mimeType image/png the value is "data:image/png;base64,"
                            // followed by b64; the image part comes before the prompt text.
                            addJsonObject { put("image", "data:$mimeType;base64,$b64") }
                            addJsonObject { put("text", IMAGE_PROMPT) }
                        }
                    }
                }
            }
        }.toString()
        client.newCall(post(MULTIMODAL_URL, body, DEFAULT_API_KEY)).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("AI HTTP ${resp.code}: ${text.take(200)}")
            // Content is a list of parts; parts without text are dropped and the rest joined with
            // no separator.
            val reply = json.decodeFromString<DashScopeResponse>(text)
                .output?.choices?.firstOrNull()?.message?.content
                ?.mapNotNull { it.text }?.joinToString("")
            if (reply.isNullOrBlank()) NO_REPLY else reply
        }
    }

    /** 系统提示 + 今日转写 + 对话历史。 */
    private suspend fun chatBody(history: List<ChatMessage>, type: Type, stream: Boolean): String {
        // Any failure reading transcripts sends the plain system prompt instead of failing the
        // chat.
        val today = try { transcriptRepo.buildTodayContextString() } catch (e: Exception) { "" }
        val system = if (today.isBlank()) SYSTEM_PROMPT
            else "$SYSTEM_PROMPT\n\n以下是用户今日的录音转写，可作为回答的参考：\n$today"
        return buildJsonObject {
            put("model", type.model)
            putJsonArray("messages") {
                addJsonObject { put("role", "system"); put("content", system) }
                history.forEach { m -> addJsonObject { put("role", m.role); put("content", m.content) } }
            }
            put("stream", stream)
        }.toString()
    }

    private fun post(url: String, body: String, apiKey: String): Request = Request.Builder()
        .url(url)
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .header("Authorization", "Bearer $apiKey")
        .build()
}
