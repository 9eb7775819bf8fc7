/*
 * Drives one data sync from the AC55 glasses to local storage. startSync checks the BLE link and
 * launches runSync, which sends the init frames over BLE, asks for the device file count in a side
 * job, joins the glasses hotspot through WifiConnector, lists files with fetchFiles and saves each
 * with downloadFile. Progress is published on state, mostly through the update extension, so the
 * file-count job and the main run don't lose each other's deviceFileCount. However a launched run
 * ends, the AP WiFi off frame is sent and the device network is released. cancel stops the run and
 * resets the state to IDLE.
 */
package com.ixvono.device.service

import android.util.Log
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.buildActionSync
import com.ixvono.device.protocol.glass.buildApWifiOta
import com.ixvono.device.protocol.glass.buildApWifiOtaOff
import com.ixvono.device.protocol.glass.buildAppGetDeviceStatus
import com.ixvono.device.protocol.glass.buildGetSupportFunction
import com.ixvono.device.protocol.glass.buildSetTime
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * AC55 智能眼镜 AP WiFi 数据同步编排器。
 *
 * 流程：AC55 初始化 → 开启 AP WiFi OTA → 连接眼镜热点 →
 *       HTTP列出/下载文件 → 关闭 AP WiFi → 释放设备网络
 */
class GlassSyncOrchestrator(
    private val glassBle: GlassBleManager,
    private val wifiConnector: WifiConnector,
    private val outputDir: File,
) {
    /**
     * A run moves QUERYING → CONNECTING → DOWNLOADING → COMPLETE; ERROR is set on a refused start,
     * a WiFi timeout or an exception, and IDLE after cancellation.
     */
    enum class Phase { IDLE, QUERYING, CONNECTING, DOWNLOADING, COMPLETE, ERROR }

    /**
     * progress runs from 0 to 1 as downloaded/totalFiles; deviceFileCount stays -1 until a 0x42
     * reply is parsed.
     */
    data class SyncState(
        val phase: Phase = Phase.IDLE,
        val message: String = "",
        val totalFiles: Int = 0,
        val downloaded: Int = 0,
        val progress: Float = 0f,
        val error: String? = null,
        /** 眼镜设备上的文件总数 (从 CMD 0x42 获取) */
        val deviceFileCount: Int = -1,
    )

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    /**
     * One client with 10 s connect and 30 s read timeouts serves the listing, keep-alive and
     * download requests.
     */
    private val baseHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Because of the SupervisorJob, one failed launch does not cancel the scope, so later
     * startSync calls can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The current run; startSync refuses to start while it is active, and cancel cancels it.
     */
    private var job: Job? = null

    companion object {
        const val TAG = "GlassSync"
        const val GLASS_SSID = "DH-TwI-591188"
        const val GLASS_PWD = "12345678"
        /** 眼镜地址 host:port，系统属性 ixvono.glass 可改 */
        val GLASS_IP: String get() = System.getProperty("ixvono.glass", "192.168.169.1:80")
        const val MEDIA_PATH = "/DCIM/100HUNTI/"
    }

    /** 访问眼镜 HTTP 服务所用的客户端 */
    private fun glassesClient(): OkHttpClient = baseHttpClient

    /**
     * 启动眼镜同步 (AC55 AP WiFi OTA path)。
     *
     *   1. 确认 BLE 已连接
     *   2. 发送 AC55 init (status → support → sync → 客户 → setTime) + AP WiFi OTA
     *   3. 查询眼镜文件数 (CMD 0x42)
     *   4. 连接眼镜 WiFi (DH-TwI-591188)
     *   5. HTTP 列出文件
     *   6. HTTP 下载文件
     *   7. 发送 AP WiFi OTA 关闭指令 → 释放设备网络
     */
    fun startSync(ssid: String = GLASS_SSID, pwd: String? = GLASS_PWD) {
        // Only one run at a time: a second call while the job is active only logs.
        if (job?.isActive == true) {
            AppLogger.w(TAG, "眼镜同步已在运行中"); return
        }
        // Ends with ERROR without launching; the update keeps any deviceFileCount from an earlier
        // run.
        if (glassBle.state.value != BleManager.State.CONNECTED) {
            AppLogger.w(TAG, "眼镜 BLE 未连接，无法同步")
            _state.update { SyncState(Phase.ERROR, error = "请先连接眼镜设备") }
            return
        }
        AppLogger.i(TAG, "开始眼镜同步: ssid=$ssid")
        job = scope.launch {
            try {
                runSync(ssid, pwd)
            } catch (e: CancellationException) {
                // Cancellation from cancel() or from the check at the end of runSync lands here
                // and resets to IDLE.
                _state.value = SyncState(Phase.IDLE)
            } catch (e: Exception) {
                Log.e(TAG, "sync failed", e)
                AppLogger.e(TAG, "眼镜同步失败", e)
                _state.update { SyncState(Phase.ERROR, error = e.message) }
            } finally {
                // Runs on every exit path, including success, error and cancellation; a failing
                // send is ignored so the network is still released next.
                try { glassBle.sendFrame(buildApWifiOtaOff()) } catch (_: Exception) {}
                wifiConnector.deviceNetwork = null
            }
        }
    }

    private suspend fun runSync(ssid: String, pwd: String?) {
        _state.update { SyncState(Phase.QUERYING, "初始化眼镜…") }

        // ── 阶段1: 眼镜初始化序列 ──
        AppLogger.i(TAG, "AC55 init + AP WiFi OTA…")
        // The init frames go out in a fixed order with 200–300 ms pauses between them.
        glassBle.sendFrame(buildAppGetDeviceStatus())
        delay(200)
        glassBle.sendFrame(buildGetSupportFunction())
        delay(200)
        glassBle.sendFrame(buildActionSync())
        delay(200)
        glassBle.sendFrame(Ac55Frame.buildCmd(Ac55Command.GET_CUSTOMER.cmd, 0))
        delay(300)
        // Unix time in seconds, e.g. 1,700,000,000,123 ms gives 1,700,000,000.
        val nowSec = System.currentTimeMillis() / 1000
        glassBle.sendFrame(buildSetTime(nowSec))
        delay(300)
        glassBle.sendFrame(buildApWifiOta())
        AppLogger.i(TAG, "AP WiFi OTA 已发送，等 8s…")
        // The file-count query and the WiFi connect start only after this 8 s wait following the
        // AP WiFi OTA frame.
        delay(8000)

        // ── 阶段1.5: 查询眼镜文件总数 (CMD 0x42 回报: 解析 LenH/LenL) ──
        val fileCountJob = scope.launch {
            try {
                // Runs beside the WiFi connect and downloads in its own job of scope, not as a
                // child of the run, so it is cancelled explicitly before the empty-list and
                // completed returns.
                glassBle.sendFrame(Ac55Frame.buildCmd(0x40, 0x51))
                val frame = kotlinx.coroutines.withTimeout(30_000) {
                    // Waits up to 30 s for the first frame whose unsigned cmd byte is 0x42 with at
                    // least 2 payload bytes; a timeout is caught below and only logged, leaving
                    // deviceFileCount at -1.
                    glassBle.frames.first { (it.cmd.toInt() and 0xFF) == 0x42 && it.payload.size >= 2 }
                }
                // Big-endian 16-bit count, e.g. payload bytes 0x01, 0x2C give 256 + 44 = 300.
                val cnt = ((frame.payload[0].toInt() and 0xFF) shl 8) or (frame.payload[1].toInt() and 0xFF)
                AppLogger.i(TAG, "眼镜设备文件数: $cnt")
                // copy keeps the current phase and progress, so only the count changes.
                _state.update { it.copy(deviceFileCount = cnt) }
            } catch (e: Exception) {
                AppLogger.w(TAG, "CMD 0x42 无响应")
            }
        }

        // 连接眼镜 WiFi 热点
        _state.update { SyncState(Phase.CONNECTING, "连接眼镜WiFi…") }
        // A null pwd falls back to the default password; 45_000 is passed as the connect timeout.
        val wifiOk = wifiConnector.connectToDevice(ssid, pwd ?: GLASS_PWD, 45_000)
        delay(2000)
        // A failed connect ends the run with ERROR; the finally in startSync still sends the off
        // frame.
        if (!wifiOk) {
            _state.update { SyncState(Phase.ERROR, error = "连接 $ssid 超时") }
            return
        }
        delay(1000)

        // ── 阶段2: 获取文件列表 ──
        _state.update { SyncState(Phase.DOWNLOADING, "获取文件列表…") }
        val files = fetchFiles()
        AppLogger.i(TAG, "眼镜文件列表: ${files.size} 个文件")
        // An empty listing counts as done with progress 1, not as an error.
        if (files.isEmpty()) {
            _state.update { SyncState(Phase.COMPLETE, "眼镜无新文件", progress = 1f) }
            fileCountJob.cancel()
            return
        }
        outputDir.mkdirs()

        val total = files.size
        var done = 0
        _state.update { SyncState(Phase.DOWNLOADING, "下载中 0/$total", total) }

        // 保持 WiFi 活跃 — 每 3 秒请求一次眼镜根地址
        var keepAlive = true
        // Stopped both by the flag, checked after each delay, and by cancelling the job; responses
        // are closed and request errors ignored.
        val keepAliveJob = scope.launch {
            val client = glassesClient()
            while (keepAlive) {
                delay(3000)
                if (keepAlive) {
                    try { client.newCall(Request.Builder().url("http://$GLASS_IP/").build()).execute().close() } catch (_: Exception) {}
                }
            }
        }

        // ── 阶段3: 下载 ─
        for (f in files) {
            try {
                // A failed file is logged and skipped, and done counts only successes, so 10 of 12
                // ends as "完成 10/12".
                downloadFile(f, outputDir)
                done++
                val p = done.toFloat() / total
                // e.g. done 3 of total 12 gives p = 0.25.
                _state.update { SyncState(Phase.DOWNLOADING, "$done/$total", total, done, p) }
            } catch (e: Exception) {
                // cancel() stops the downloads here; the check below ends the cancelled run.
                if (e is CancellationException) break
                AppLogger.w(TAG, "眼镜文件下载失败: $f — ${e.message}")
            }
        }
        keepAlive = false
        keepAliveJob.cancel()

        fileCountJob.cancel()
        // A cancelled run throws here instead of reporting COMPLETE; startSync catches it and sets
        // IDLE.
        coroutineContext.ensureActive()
        // progress is 1 even when some downloads failed.
        _state.update { SyncState(Phase.COMPLETE, "完成 $done/$total", total, done, 1f) }
    }

    /** 尝试多种方式获取眼镜文件列表 — 返回文件名列表 */
    private suspend fun fetchFiles(): List<String> = withContext(Dispatchers.IO) {
        val client = glassesClient()
        // Tried in this order; the first URL that yields a non-empty name list wins, and a failing
        // URL is logged and skipped.
        val urls = listOf(
            "http://$GLASS_IP/app/getfilelist",
            "http://$GLASS_IP/?custom=1&cmd=4003&str=A:%5CDCIM%5C100HUNTI%5C",
            "http://$GLASS_IP/files/media.config",
            "http://$GLASS_IP$MEDIA_PATH",
            "http://$GLASS_IP/?custom=1&cmd=3015",
        )
        AppLogger.i(TAG, "尝试 ${urls.size} 个 URL 获取眼镜文件列表...")
        for (url in urls) {
            try {
                val resp = client.newCall(Request.Builder().url(url).build()).execute()
                // A non-2xx response is closed and the next URL is tried; a null body also skips
                // on.
                if (!resp.isSuccessful) {
                    AppLogger.w(TAG, "HTTP ${resp.code}: $url")
                    resp.close()
                    continue
                }
                val body = resp.body?.string() ?: continue
                AppLogger.i(TAG, "HTTP 200: $url → ${body.take(150)}")
                try {
                    // Names come from info[*].files[*].name first; if there are none, a top-level
                    // files or data array is read, whose items may be objects with name or plain
                    // strings. A body that is not a JSON object makes JSONObject throw and drops
                    // to the HTML parse.
                    val j = JSONObject(body)
                    // 格式: {"info": [{"name": "DCIM", "files": [{"name": "..."}]}]}
                    val allFiles = mutableListOf<String>()
                    val infoArr = j.optJSONArray("info")
                    if (infoArr != null) {
                        for (i in 0 until infoArr.length()) {
                            val dir = infoArr.optJSONObject(i)
                            val dirFiles = dir?.optJSONArray("files") ?: continue
                            for (fi in 0 until dirFiles.length()) {
                                val f = dirFiles.optJSONObject(fi)
                                val nm = f?.optString("name") ?: continue
                                if (nm.isNotEmpty()) allFiles.add(nm)
                            }
                        }
                    }
                    if (allFiles.isEmpty()) {
                        val arr = j.optJSONArray("files") ?: j.optJSONArray("data")
                        if (arr != null && arr.length() > 0) {
                            for (i in 0 until arr.length()) {
                                val name = arr.optJSONObject(i)?.optString("name") ?: arr.getString(i)
                                allFiles.add(name)
                            }
                        }
                    }
                    if (allFiles.isNotEmpty()) {
                        AppLogger.i(TAG, "从 $url 获取 ${allFiles.size} 个文件")
                        return@withContext allFiles
                    }
                } catch (_: Exception) {}
                // HTML fallback, also used when the JSON held no names: takes href values only
                // from anchors written as <a href="..."> with no other attributes, drops "/",
                // "../" and anything ending in '/', and URL-decodes the rest, e.g. "IMG%20001.JPG"
                // gives "IMG 001.JPG".
                val hrefRegex = Regex("""<a\s+href\s*=\s*"([^"]+)"\s*>""", RegexOption.IGNORE_CASE)
                val files = hrefRegex.findAll(body).map { it.groupValues[1] }
                    .filter { it != "/" && it != "../" && !it.endsWith("/") }
                    .map { URLDecoder.decode(it, "UTF-8") }.toList()
                if (files.isNotEmpty()) {
                    AppLogger.i(TAG, "从 $url 解析 ${files.size} 个文件")
                    return@withContext files
                }
            } catch (e: Exception) { AppLogger.w(TAG, "URL $url 失败: ${e.message}") }
        }
        AppLogger.w(TAG, "所有URL均失败，眼镜无文件")
        // With no names from any URL, runSync reports COMPLETE with no new files.
        return@withContext emptyList()
    }

    /** 下载单个文件 — 按扩展名分类到子目录 */
    private suspend fun downloadFile(remotePath: String, dir: File) = withContext(Dispatchers.IO) {
        // The last path segment, e.g. "DCIM/a.mp4" gives "a.mp4"; a path ending in '/' gets a
        // time-based name instead.
        val name = remotePath.substringAfterLast('/').ifEmpty { "glass_${System.currentTimeMillis()}" }
        // 每段路径编码后拼接（保留 '/' 不编码），编码后的 '+' 替换为 %20
        val encodedPath = remotePath.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val client = glassesClient()
        val urls = listOf(
            "http://$GLASS_IP/$encodedPath",
            "http://$GLASS_IP$MEDIA_PATH$encodedPath",
        )
        var lastErr = ""
        for (url in urls) {
            try {
                val resp = client.newCall(Request.Builder().url(url).build()).execute()
                // Only 200 counts as success; any other code is recorded as the last error.
                if (resp.code != 200) { lastErr = "HTTP ${resp.code}"; resp.close(); continue }
                // The whole file is read into memory before writing; a null body skips on without
                // updating lastErr.
                val body = resp.body?.bytes() ?: continue
                // 按扩展名分类
                val cat = when {
                    name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) || name.endsWith(".png", true) -> "photos"
                    name.endsWith(".mp4", true) || name.endsWith(".avi", true) || name.endsWith(".mov", true) -> "videos"
                    else -> "documents"
                }
                val catDir = File(dir, cat).apply { mkdirs() }
                // A file of the same name in that folder is overwritten.
                FileOutputStream(File(catDir, name)).use { it.write(body) }
                AppLogger.i(TAG, "downloaded $name (${body.size}B)")
                return@withContext
            } catch (e: Exception) { lastErr = e.message ?: "unknown" }
        }
        // Thrown only after both URLs fail, carrying the last error; runSync logs it and moves to
        // the next file.
        throw IOException("download $remotePath: $lastErr")
    }

    fun cancel() {
        job?.cancel()
        // Sets IDLE at once, with deviceFileCount back to -1, without waiting for the job to end;
        // the job's own cancellation handling then sets IDLE again.
        _state.value = SyncState(Phase.IDLE)
    }

    /**
     * Replaces the value with the block result atomically, as the file-count query updates the
     * state from its own job. The whole state is rebuilt in most calls, so a rebuilt state keeps
     * the deviceFileCount already reported unless it sets its own.
     */
    private fun MutableStateFlow<SyncState>.update(block: (SyncState) -> SyncState) {
        while (true) {
            val prev = value
            val next = block(prev)
            // Retries until compareAndSet succeeds against the value the block saw; e.g. prev
            // count 300 and next -1 publishes next with 300, while next 5 publishes 5.
            if (compareAndSet(prev, if (next.deviceFileCount < 0) next.copy(deviceFileCount = prev.deviceFileCount) else next)) return
        }
    }
}
