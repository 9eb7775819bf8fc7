/*
 * Turns one JSON text message from the firmware into an Esp32Response variant. The message type is
 * read from "t", falling back to "type". Each branch pulls fields through the typed accessors at
 * the bottom, which give null for absent or non-primitive values, and then fills in a default.
 * Several messages accept both a short and a long spelling of the type and its keys, such as "f"
 * with "n" and "file_list" with "name". An unrecognised type ends up as Unknown carrying the whole
 * object.
 */
package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * JSON text protocol parser: maps a firmware message to its [Esp32Response] model.
 */
object Esp32ResponseParser {
    /**
     * Lenient mode lets parseToJsonElement accept relaxed JSON, such as unquoted strings, from the
     * firmware.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(jsonStr: String): Esp32Response {
        // Invalid JSON or a non-object root throws here rather than producing Unknown, so callers
        // must handle the exception.
        val message = json.parseToJsonElement(jsonStr).jsonObject
        // A message with neither key is still returned, as Unknown with type "?".
        val type = message.str("t") ?: message.str("type") ?: return Esp32Response.Unknown("?", message)

        return when (type) {
            "sync_status" -> Esp32Response.SyncStatus(message.int("total") ?: 0, message.long("newest") ?: 0)
            "audio_stream" -> Esp32Response.AudioStream(message.str("state") ?: "")
            "file_data" -> Esp32Response.FileData(message.int("index") ?: 0, message.str("data") ?: "",
                message.str("name"), message.long("size"), message.int("total"))
            "file_info" -> Esp32Response.FileInfo(message.str("name") ?: "", message.long("size") ?: 0, message.int("total") ?: 0)
            "file_list", "f" -> Esp32Response.FileList(message.str("n") ?: message.str("name") ?: "", message.long("s") ?: message.long("size") ?: 0)
            "file_list_end", "fe" -> Esp32Response.FileListEnd(message.int("c") ?: message.int("count") ?: 0)
            // Raw motion record; the whole object is passed on.
            "motion" -> Esp32Response.Motion(message)
            "file_end" -> Esp32Response.FileEnd
            // Ack for set_http_key; a missing "ok" counts as false.
            "set_http_key" -> Esp32Response.SetHttpKeyAck(message.bool("ok") == true)
            "error", "e" -> Esp32Response.CmdError(message.str("m") ?: message.str("message") ?: "")
            "ap" -> {
                val pwd = message.str("pwd") ?: ""
                // Without an explicit "open" flag, the AP counts as open only when no password was
                // sent: pwd "" gives true, and pwd "abc123" gives false.
                val openAp = message.bool("open") ?: pwd.isEmpty()
                Esp32Response.ApReady(message.bool("ok") ?: false, message.str("ssid") ?: "", pwd,
                    message.str("ip") ?: "", message.int("port") ?: 80, openAp, message.str("msg") ?: "")
            }
            "ip" -> Esp32Response.Ip(message.str("ip") ?: message.str("i") ?: "")
            "ok" -> Esp32Response.CmdOk
            "sync" -> Esp32Response.Sync(message.str("state") ?: "")
            "time_sync" -> Esp32Response.TimeSync(message.str("state") ?: "")
            "audio" -> Esp32Response.Audio(message.int("index") ?: 0, message.str("data") ?: "")
            "state" -> Esp32Response.FirmwareState(message.str("firmware_state") ?: "")
            "wake_active" -> Esp32Response.WakeActive(message.str("ip") ?: "", message.int("port") ?: 0, message.str("mode"))
            "wifi_stats" -> Esp32Response.WifiStats(message)
            "audio_ready" -> Esp32Response.AudioReady(message.str("name") ?: "", message.str("ip") ?: "")
            else -> Esp32Response.Unknown(type, message)
        }
    }

    /**
     * Uses content, so a number 42 yields "42" and a JSON null yields the text "null". Arrays and
     * objects yield null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    /**
     * Reads the primitive's content, so both 12 and "12" parse, while 3.5 gives null.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
}
