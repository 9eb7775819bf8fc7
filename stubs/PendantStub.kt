// Stand-in for the ESP32 recording pendant: its BLE command channel (JSON commands in Esp32Frame
// framing, answered by notifications) and its Wi-Fi hotspot's HTTP file server with AES-GCM
// bodies; not the real device.
package com.ixvono.stubs

import com.ixvono.device.device.ble.Esp32BleUuids
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The pendant. Its flash starts with three recordings (`/rec/yyyyMMdd_HHmmss.wav`, 16 kHz mono
 * 16-bit PCM, 3 s, 2 s and 1 s long, made 26 h, 3 h and 1 h ago). Under Robolectric, [start] also
 * advertises it over [DeviceRadio]; its hotspot [hotspot] comes up on `sync_ap` and goes down on
 * `sync_done`.
 */
class PendantStub(
    name: String = "BL-XingKou-A271",
    address: String = "24:0A:C4:A2:71:01",
) : BleDeviceStub(name, address, Esp32BleUuids.SERVICE, Esp32BleUuids.TX, Esp32BleUuids.RX) {

    /** A recording on the flash; [time] in epoch seconds of the pendant's clock. */
    class Recording(val name: String, val data: ByteArray, val time: Long)

    private val flash = LinkedHashMap<String, Recording>()
    override val hotspot = Hotspot(Esp32SyncOrchestrator.AP_SSID, Esp32SyncOrchestrator.AP_PWD, "24:0a:c4:a2:71:02")

    /** The AES-256 key (Base64) the app set with `set_http_key`; HTTP bodies are plain while null. */
    @Volatile var httpKey: String? = null

    /** Every command action received over BLE, in order. */
    val commands = CopyOnWriteArrayList<String>()

    /** Every recording download served, as "name@offset" (an offset above 0 is a Range resume). */
    val downloads = CopyOnWriteArrayList<String>()

    /** The time the app set with `time_sync` (epoch seconds), null before. */
    @Volatile var syncedTime: Long? = null

    /** False stands for old firmware: `wifi_stats` is answered with an error. */
    @Volatile var wifiStatsSupported = true

    private val parser = Esp32FrameParser()
    private val damaged = ConcurrentHashMap.newKeySet<String>()
    private val cuts = ConcurrentHashMap<String, Int>()
    private val lost = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var clockBase = System.currentTimeMillis() / 1000
    @Volatile private var clockAt = System.currentTimeMillis()
    private var meetingFrom: Long? = null

    // Wi-Fi statistics since boot
    private val bootAt = System.currentTimeMillis()
    @Volatile private var sessions = 0
    @Volatile private var apOnAt = 0L
    @Volatile private var lastMs = 0L
    @Volatile private var totalMs = 0L
    @Volatile private var bytesSent = 0L

    init {
        val now = deviceNow()
        addRecording(3, now - 26 * 3600)
        addRecording(2, now - 3 * 3600)
        addRecording(1, now - 3600)
    }

    /** Paths of the recordings on the flash, oldest first. */
    val files: List<String> get() = synchronized(flash) { flash.keys.toList() }

    fun recording(name: String): Recording? = synchronized(flash) { flash[name] }

    /** The pendant's clock, epoch seconds. */
    fun deviceNow(): Long = clockBase + (System.currentTimeMillis() - clockAt) / 1000

    /** Records [seconds] of a tone at [time]; returns its path. */
    fun addRecording(seconds: Int, time: Long = deviceNow()): String = synchronized(flash) {
        var t = time
        while (path(t) in flash) t++
        val rec = Recording(path(t), wav(seconds, 220 + 110 * flash.size), t)
        flash[rec.name] = rec
        rec.name
    }

    /** Test hook: every transfer of [name] arrives with one byte changed, so its CRC fails. */
    fun corrupt(name: String) { damaged += name }

    /** Test hook: the next download of [name] stops after [bytes] body bytes (the link breaks). */
    fun cutNextDownload(name: String, bytes: Int) { cuts[name] = bytes }

    /** Test hook: the next command [action] is lost on the BLE link; the pendant never sees it. */
    fun loseNext(action: String) { lost += action }

    // ==================== BLE ====================

    override fun onBytes(bytes: ByteArray) {
        for (text in parser.feed(bytes)) {
            val cmd = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
            val action = cmd.str("action")
            if (cmd.str("type") != "cmd" || action == null || lost.remove(action)) continue
            commands += action
            notifyApp(Esp32Frame.build(handle(action, cmd).toString()))
        }
    }

    private fun handle(action: String, cmd: JsonObject): JsonObject = when (action) {
        "set_http_key" -> {
            val key = cmd.str("key")
            val ok = runCatching { Base64.getDecoder().decode(key).size == 32 }.getOrDefault(false)
            if (ok) httpKey = key
            buildJsonObject { put("type", "set_http_key"); put("ok", ok) }
        }
        "sync_ap" -> {
            apOn()
            buildJsonObject {
                put("type", "ap"); put("ok", true); put("ssid", hotspot.ssid); put("pwd", hotspot.pwd)
                put("ip", server!!.address.hostString); put("port", server!!.address.port)
                put("open", false); put("msg", "ap on")
            }
        }
        "sync_status" -> synchronized(flash) {
            buildJsonObject {
                put("type", "sync_status"); put("total", flash.size)
                put("newest", flash.values.maxOfOrNull { it.time } ?: 0L)
            }
        }
        "wifi_stats" -> if (wifiStatsSupported) wifiStats() else fail("unknown action: $action")
        "time_sync" -> cmd.str("ts")?.toLongOrNull()?.let { ts ->
            clockBase = ts; clockAt = System.currentTimeMillis(); syncedTime = ts
            buildJsonObject { put("type", "time_sync"); put("state", "ok") }
        } ?: fail("bad ts")
        "delete" -> if (synchronized(flash) { flash.remove(cmd.str("param")) } != null) ok() else fail("no such file")
        "delete_all" -> { synchronized(flash) { flash.clear() }; ok() }
        "sync_done" -> { apOff(); buildJsonObject { put("type", "sync"); put("state", "done") } }
        "start_meeting" -> { meetingFrom = deviceNow(); ok() }
        "stop_meeting" -> {
            meetingFrom?.let { from -> addRecording((deviceNow() - from).toInt().coerceIn(1, 10), from) }
            meetingFrom = null
            ok()
        }
        else -> fail("unknown action: $action")
    }

    private fun ok() = buildJsonObject { put("type", "ok") }
    private fun fail(m: String) = buildJsonObject { put("type", "error"); put("m", m) }
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content

    private fun apOn() {
        if (hotspot.on) return
        sessions++
        apOnAt = System.currentTimeMillis()
        DeviceRadio.setHotspot(hotspot, true)
    }

    private fun apOff() {
        if (!hotspot.on) return
        lastMs = System.currentTimeMillis() - apOnAt
        totalMs += lastMs
        DeviceRadio.setHotspot(hotspot, false)
    }

    private fun wifiStats(): JsonObject {
        val now = System.currentTimeMillis()
        val cur = if (hotspot.on) now - apOnAt else 0L
        val up = (now - bootAt).coerceAtLeast(1)
        return buildJsonObject {
            put("type", "wifi_stats"); put("sessions", sessions); put("bytes", bytesSent)
            put("total_ms", totalMs); put("cur_ms", cur); put("last_ms", lastMs)
            put("duty_pct", (totalMs + cur) * 100.0 / up); put("per_min", sessions * 60_000.0 / up)
            put("uptime_min", up / 60_000)
        }
    }

    // ==================== HTTP (the hotspot) ====================

    override fun serve(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (ex.requestURI.path) {
            "/status" -> {
                val body = buildJsonObject { put("ok", true); put("total", files.size); put("ap", hotspot.on) }
                send(ex, 200, body.toString().toByteArray(), encrypt = false)
            }
            "/files" -> {
                val all = synchronized(flash) { flash.values.toList() }
                val limit = q["limit"]?.toIntOrNull() ?: 50
                val offset = q["offset"]?.toIntOrNull() ?: 0
                val page = all.drop(offset).take(limit)
                val body = buildJsonObject {
                    putJsonArray("files") {
                        page.forEach { r -> add(buildJsonObject { put("name", r.name); put("size", r.data.size) }) }
                    }
                    put("total", all.size); put("offset", offset); put("limit", limit)
                    put("hasMore", offset + page.size < all.size)
                }
                send(ex, 200, body.toString().toByteArray())
            }
            "/audio" -> {
                val rec = q["name"]?.let { recording(it) } ?: return ex.sendResponseHeaders(404, -1)
                val from = Regex("bytes=(\\d+)-").find(ex.requestHeaders.getFirst("Range").orEmpty())
                    ?.groupValues?.get(1)?.toInt() ?: 0
                downloads += "${rec.name}@$from"
                if (from >= rec.data.size) return ex.sendResponseHeaders(416, -1)
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${rec.data.size - 1}/${rec.data.size}")
                val part = rec.data.copyOfRange(from, rec.data.size)
                ex.responseHeaders.add("X-Crc32", "%08X".format(CRC32().apply { update(part) }.value))
                if (rec.name in damaged) part[part.size / 2] = (part[part.size / 2].toInt() xor 0x55).toByte()
                send(ex, if (from > 0) 206 else 200, part, cutAt = cuts.remove(rec.name))
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    /** Sends [plain], AES-GCM encrypted with the app's key (IV in `X-Iv`) when one is set. */
    private fun send(ex: HttpExchange, code: Int, plain: ByteArray, encrypt: Boolean = true, cutAt: Int? = null) {
        var body = plain
        val key = httpKey
        if (encrypt && key != null) {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), GCMParameterSpec(128, iv))
            body = c.doFinal(plain)
            ex.responseHeaders.add("X-Iv", Base64.getEncoder().encodeToString(iv))
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        val n = minOf(cutAt ?: body.size, body.size)
        ex.responseBody.write(body, 0, n)
        bytesSent += n
    }

    companion object {
        private fun path(t: Long) = "/rec/" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date(t * 1000)) + ".wav"

        /** [seconds] of a sine tone at [hz] as a 16 kHz mono 16-bit WAV. */
        fun wav(seconds: Int, hz: Int): ByteArray {
            val rate = 16_000
            val n = rate * seconds
            val out = ByteArrayOutputStream(44 + 2 * n)
            fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
            out.write("RIFF".toByteArray()); le(36 + 2 * n, 4); out.write("WAVEfmt ".toByteArray())
            le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
            out.write("data".toByteArray()); le(2 * n, 4)
            for (i in 0 until n) le((sin(2 * PI * hz * i / rate) * 8000).toInt(), 2)
            return out.toByteArray()
        }

        /** Runs the hotspot's HTTP server by hand: `PendantStub <port> [keyBase64]`. */
        @JvmStatic fun main(args: Array<String>) {
            val p = PendantStub().apply { httpKey = args.getOrNull(1) }
            println("pendant hotspot on 127.0.0.1:${p.start(args.getOrNull(0)?.toInt() ?: 0)}")
            Thread.currentThread().join()
        }
    }
}
