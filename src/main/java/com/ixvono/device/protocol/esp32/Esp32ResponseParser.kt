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
     * Lenient parsing accepts loosely formatted firmware JSON, and unknown keys are ignored so
     * extra fields never fail a message.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Throws if the text is not valid JSON or its root is not an object; only an unrecognised type
     * falls back to Unknown.
     */
    fun parse(jsonStr: String): Esp32Response {
        val obj = json.parseToJsonElement(jsonStr).jsonObject
        // The short key "t" is checked before "type", so a message carrying both is routed by "t".
        val type = obj.str("t") ?: obj.str("type") ?: return Esp32Response.Unknown("?", obj)

        return when (type) {
            "sync_status" -> Esp32Response.SyncStatus(obj.int("total") ?: 0, obj.long("newest") ?: 0)
            "audio_stream" -> Esp32Response.AudioStream(obj.str("state") ?: "")
            "file_data" -> Esp32Response.FileData(obj.int("index") ?: 0, obj.str("data") ?: "",
                obj.str("name"), obj.long("size"), obj.int("total"))
            "file_info" -> Esp32Response.FileInfo(obj.str("name") ?: "", obj.long("size") ?: 0, obj.int("total") ?: 0)
            "file_list", "f" -> Esp32Response.FileList(obj.str("n") ?: obj.str("name") ?: "", obj.long("s") ?: obj.long("size") ?: 0)
            "file_list_end", "fe" -> Esp32Response.FileListEnd(obj.int("c") ?: obj.int("count") ?: 0)
            // Raw motion record; the whole object is passed on.
            "motion" -> Esp32Response.Motion(obj)
            "file_end" -> Esp32Response.FileEnd
            // Ack for set_http_key; a missing "ok" counts as false.
            "set_http_key" -> Esp32Response.SetHttpKeyAck(obj.bool("ok") == true)
            "error", "e" -> Esp32Response.CmdError(obj.str("m") ?: obj.str("message") ?: "")
            "ap" -> {
                // A missing password becomes an empty string, which also drives the open-network
                // default below.
                val pwd = obj.str("pwd") ?: ""
                // Without an explicit "open" flag, an empty password is taken to mean an open
                // access point.
                val openAp = obj.bool("open") ?: pwd.isEmpty()
                // A missing port defaults to 80 here, while wake_active defaults its port to 0.
                Esp32Response.ApReady(obj.bool("ok") ?: false, obj.str("ssid") ?: "", pwd,
                    obj.str("ip") ?: "", obj.int("port") ?: 80, openAp, obj.str("msg") ?: "")
            }
            "ip" -> Esp32Response.Ip(obj.str("ip") ?: obj.str("i") ?: "")
            "ok" -> Esp32Response.CmdOk
            "sync" -> Esp32Response.Sync(obj.str("state") ?: "")
            "time_sync" -> Esp32Response.TimeSync(obj.str("state") ?: "")
            "audio" -> Esp32Response.Audio(obj.int("index") ?: 0, obj.str("data") ?: "")
            "state" -> Esp32Response.FirmwareState(obj.str("firmware_state") ?: "")
            "wake_active" -> Esp32Response.WakeActive(obj.str("ip") ?: "", obj.int("port") ?: 0, obj.str("mode"))
            "wifi_stats" -> Esp32Response.WifiStats(obj)
            "audio_ready" -> Esp32Response.AudioReady(obj.str("name") ?: "", obj.str("ip") ?: "")
            else -> Esp32Response.Unknown(type, obj)
        }
    }

    /**
     * A nested object or array under the key yields null rather than its text, so callers fall
     * back to their defaults.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
    /**
     * intOrNull gives null for a non-numeric or out-of-range value, so the field's default applies
     * instead of an exception.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
}
