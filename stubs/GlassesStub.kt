// Stand-in for the AC55 smart glasses: their BLE channel (AC55 frames, answered with 0xAC 0x55
// frames) and their Wi-Fi hotspot's HTTP server with the media under /DCIM/100HUNTI/; not the
// real device.
package com.ixvono.stubs

import com.ixvono.device.device.glass.GlassBleUuids
import com.ixvono.device.protocol.glass.Ac55FrameParser
import com.ixvono.device.service.GlassSyncOrchestrator
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The glasses. They start with two photos (`IMG_yyyyMMdd_HHmmss.jpg`, made 2 days and 2 h ago), a
 * video (`VID_….mp4`, 1 day ago) and a document (`DOC_….txt`, 1 h ago). Under Robolectric, [start]
 * also advertises them over [DeviceRadio]; their hotspot [hotspot] comes up with the AP Wi-Fi
 * command (0x63 0x30) or a photo (so the phone can fetch it) and goes down with 0x63 0x00.
 */
class GlassesStub(
    name: String = "M89-S-5A3C",
    address: String = "C0:0C:55:5A:3C:01",
) : BleDeviceStub(name, address, GlassBleUuids.SERVICE, GlassBleUuids.TX, GlassBleUuids.RX) {

    /** A media file; [time] in epoch seconds of the glasses' clock. */
    class Media(val name: String, val data: ByteArray, val time: Long)

    private val media = LinkedHashMap<String, Media>()
    override val hotspot = Hotspot(GlassSyncOrchestrator.GLASS_SSID, GlassSyncOrchestrator.GLASS_PWD, "c0:0c:55:5a:3c:02")

    /** Every command id received over BLE, in order. */
    val commands = CopyOnWriteArrayList<Int>()

    @Volatile var battery = 76
    @Volatile var charging = false

    /** True while the hotspot's media store is busy: every media file request gets a 503 page. */
    @Volatile var mediaBusy = false

    private val parser = Ac55FrameParser()
    @Volatile private var clockBase = System.currentTimeMillis() / 1000
    @Volatile private var clockAt = System.currentTimeMillis()

    init {
        val now = deviceNow()
        addPhoto(now - 2 * 86_400)
        addVideo(now - 86_400)
        addPhoto(now - 2 * 3600)
        addDocument("会议白板记录", now - 3600)
    }

    /** File names, newest first (the order `/app/getfilelist` gives). */
    val files: List<String> get() = synchronized(media) { media.values.sortedByDescending { it.time }.map { it.name } }

    fun file(name: String): Media? = synchronized(media) { media[name] }

    fun deviceNow(): Long = clockBase + (System.currentTimeMillis() - clockAt) / 1000

    fun addPhoto(time: Long = deviceNow()): String = add("IMG", "jpg", time) { jpeg(it) }
    fun addVideo(time: Long = deviceNow()): String = add("VID", "mp4", time) { mp4(it) }
    fun addDocument(text: String, time: Long = deviceNow()): String = add("DOC", "txt", time) { text.toByteArray() }

    private fun add(prefix: String, ext: String, time: Long, data: (Long) -> ByteArray): String = synchronized(media) {
        var t = time
        val fmt = SimpleDateFormat("yyyyMMdd_HHmmss")
        while ("${prefix}_${fmt.format(Date(t * 1000))}.$ext" in media) t++
        val name = "${prefix}_${fmt.format(Date(t * 1000))}.$ext"
        media[name] = Media(name, data(t), t)
        name
    }

    // ==================== BLE ====================

    override fun onBytes(bytes: ByteArray) {
        for (f in parser.feed(bytes)) {
            if (!f.checksumOk) continue
            commands += f.cmd
            val param = f.payload.firstOrNull()?.toInt()?.and(0xFF) ?: 0
            val count = synchronized(media) { media.size }
            when (f.cmd) {
                0x17 -> reply(0x17, byteArrayOf((battery / 10).toByte(), (battery % 10).toByte(), if (charging) 1 else 0))
                0x22 -> {
                    addPhoto()
                    DeviceRadio.setHotspot(hotspot, true)
                    reply(0x22, byteArrayOf(1))
                }
                0x40 -> if (param == 0x51) reply(0x42, byteArrayOf((count shr 8).toByte(), count.toByte()))
                0x45 -> reply(0x45, byteArrayOf(count.coerceAtMost(255).toByte()))
                0x39 -> reply(0x39, (if (param == 0x25) hotspot.ssid else "DIRECT-$name").toByteArray())
                0x59 -> if (f.payload.size >= 7) {
                    val p = f.payload.map { it.toInt() and 0xFF }
                    val cal = Calendar.getInstance().apply { set(p[0] * 256 + p[1], p[2] - 1, p[3], p[4], p[5], p[6]) }
                    clockBase = cal.timeInMillis / 1000; clockAt = System.currentTimeMillis()
                    reply(0x59, byteArrayOf(1))
                }
                0x63 -> if (param == 0x30 || param == 0x00) {
                    DeviceRadio.setHotspot(hotspot, param == 0x30)
                    reply(0x63, byteArrayOf(if (param == 0x30) 1 else 0))
                }
            }
        }
    }

    /** Glasses → phone frame: 0xAC 0x55, big-endian length, cmd, payload, (cmd + payload) mod 256. */
    private fun reply(cmd: Int, payload: ByteArray) {
        val len = payload.size + 2
        val sum = payload.fold(cmd) { c, b -> (c + (b.toInt() and 0xFF)) and 0xFF }
        notifyApp(byteArrayOf(0xAC.toByte(), 0x55, (len shr 8).toByte(), len.toByte(), cmd.toByte()) + payload + sum.toByte())
    }

    // ==================== HTTP (the hotspot) ====================

    override fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        val all = synchronized(media) { media.values.sortedByDescending { it.time } }
        when {
            path == "/app/getfilelist" -> {
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val body = buildJsonObject {
                    putJsonArray("info") {
                        addJsonObject {
                            put("name", "DCIM/100HUNTI")
                            putJsonArray("files") {
                                all.forEach { m ->
                                    addJsonObject { put("name", m.name); put("size", m.data.size); put("time", fmt.format(Date(m.time * 1000))) }
                                }
                            }
                        }
                    }
                    putJsonArray("files") { all.forEach { add(it.name) } }
                }
                send(ex, 200, body.toString().toByteArray(), "application/json")
            }
            path == "/" || path == MEDIA -> {
                val html = all.joinToString("\n", "<html><body>\n", "\n</body></html>") { "<a href=\"${it.name}\">${it.name}</a>" }
                send(ex, 200, html.toByteArray(), "text/html")
            }
            path.startsWith(MEDIA) -> {
                if (mediaBusy) return send(ex, 503, "<html><body>busy</body></html>".toByteArray(), "text/html")
                val m = file(path.removePrefix(MEDIA)) ?: return ex.sendResponseHeaders(404, -1)
                val type = when (m.name.substringAfterLast('.')) { "jpg" -> "image/jpeg"; "mp4" -> "video/mp4"; else -> "text/plain" }
                send(ex, 200, m.data, type)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        const val MEDIA = GlassSyncOrchestrator.MEDIA_PATH

        /** A small JPEG whose colour follows [seed]. */
        fun jpeg(seed: Long): ByteArray {
            val img = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color(seed.hashCode() and 0xFFFFFF); fillRect(0, 0, 32, 24); dispose() }
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }

        /** An MP4 shell: an `ftyp` box and an `mdat` box of 4 KB of frames. */
        fun mp4(seed: Long): ByteArray {
            fun box(type: String, body: ByteArray): ByteArray {
                val n = body.size + 8
                return byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()) + type.toByteArray() + body
            }
            return box("ftyp", "isom\u0000\u0000\u0002\u0000isomiso2mp41".toByteArray()) +
                box("mdat", ByteArray(4096) { (it + seed).toByte() })
        }

        /** Runs the hotspot's HTTP server by hand: `GlassesStub <port>`. */
        @JvmStatic fun main(args: Array<String>) {
            println("glasses hotspot on 127.0.0.1:${GlassesStub().start(args.getOrNull(0)?.toInt() ?: 0)}")
            Thread.currentThread().join()
        }
    }
}
