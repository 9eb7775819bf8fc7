/*
 * Turns an action and optional parameter into a JSON command object, then wraps its UTF-8 encoding
 * in an Esp32Frame.
 */
package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 构造 ESP32 命令帧。
 *
 * 上行 JSON 常见结构：
 *   {"type":"cmd","action":"start_rec"}
 *   {"type":"cmd","action":"get_file","param":"xxx.wav"}
 *   {"type":"cmd","action":"time_sync","ts":"1700000000"}
 *   {"type":"cmd","action":"set_http_key","key":"<base64>"}
 */
fun buildEsp32CommandFrame(action: Esp32Action, param: String? = null): ByteArray {
    val payload = buildJsonObject {
        put("type", "cmd")
        put("action", action.action)
        if (param != null) {
            // Only a non-null param adds a field, and its key depends on the action; for example,
            // get_file uses "param".
            when (action) {
                Esp32Action.SET_HTTP_KEY -> put("key", param)
                Esp32Action.TIME_SYNC -> put("ts", param)
                else -> put("param", param)
            }
        }
    }
    // Esp32Frame.build throws IllegalArgumentException if the encoded JSON exceeds 544 bytes, so
    // long params fail here.
    return Esp32Frame.build(Json.encodeToString(JsonObject.serializer(), payload))
}
