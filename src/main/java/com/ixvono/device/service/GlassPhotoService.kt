package com.ixvono.device.service

import android.util.Log

import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.glass.buildTakePhoto

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * 眼镜拍照 + 媒体文件下载
 *
 * 流程：
 *   1. BLE 发拍照指令
 *   2. 手机连接眼镜 WiFi（默认 M89-S）
 *   3. HTTP GET http://192.168.169.1/app/getfilelist → 文件列表
 *   4. HTTP GET http://192.168.169.1/DCIM/100HUNTI/<filename> → 下载照片
 *   5. 通过 progress 通知 UI 刷新
 */
class GlassPhotoService(
    private val glassBle: GlassBleManager,
    private val wifiConnector: WifiConnector,
    private val outputDir: File,
) {
    companion object {
        const val TAG = "GlassPhoto"
        /** 眼镜地址 host:port，系统属性 ixvono.glass 可改 */
        val GLASS_IP: String get() = System.getProperty("ixvono.glass", "192.168.169.1:80")
        const val MEDIA_PATH = "/DCIM/100HUNTI/"
    }

    enum class State { IDLE, TRIGGERING, CONNECTING_WIFI, DOWNLOADING, COMPLETE, ERROR }

    data class PhotoProgress(
        val state: State = State.IDLE,
        val fileName: String = "",
        val bytes: Long = 0,
    )

    private val _progress = MutableStateFlow(PhotoProgress())
    val progress: StateFlow<PhotoProgress> = _progress.asStateFlow()

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 一键拍照并下载：BLE 拍照 → WiFi 连接 → HTTP 下载
     * @return 下载到本地的文件，失败返回 null
     */
    suspend fun captureAndDownload(ssid: String? = null, pwd: String? = null): File? {
        _progress.value = PhotoProgress(State.TRIGGERING)

        // 1. BLE: 发拍照指令
        glassBle.sendFrame(buildTakePhoto())
        Log.i(TAG, "photo triggered")

        // 2. 等待 2 秒
        delay(2000)

        // 3. 连接眼镜 WiFi（用传入的或默认 SSID）
        _progress.value = PhotoProgress(State.CONNECTING_WIFI)
        /**
         * A null ssid falls back to "M89-S"; a null password is passed through unchanged.
         */
        val wifiName = ssid ?: "M89-S"
        wifiConnector.connectToDevice(wifiName, pwd)

        // 4. HTTP: 列文件
        _progress.value = PhotoProgress(State.DOWNLOADING)
        val fileListUrl = "http://$GLASS_IP/app/getfilelist"
        /**
         * A failure while listing ends the run as ERROR; a list without photos ends it as COMPLETE
         * with "无照片".
         */
        val files = try {
            fetchFileList(fileListUrl)
        } catch (e: Exception) {
            Log.w(TAG, "file list failed", e)
            if (e is CancellationException) throw e
            _progress.value = PhotoProgress(State.ERROR)
            return null
        }

        // 5. 下载列表中第一张照片
        val target = files.firstOrNull { it.endsWith(".jpg", ignoreCase = true) || it.endsWith(".jpeg", ignoreCase = true) }
        if (target == null) {
            _progress.value = PhotoProgress(State.COMPLETE, "无照片")
            return null
        }

        return try {
            val file = downloadFile(target)
            _progress.value = PhotoProgress(State.COMPLETE, target, file.length())
            file
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            if (e is CancellationException) throw e
            _progress.value = PhotoProgress(State.ERROR, target)
            null
        }
    }

    private suspend fun fetchFileList(url: String): List<String> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).build()
        // execute() blocks the thread, which is why this runs on Dispatchers.IO; the HTTP status
        // is never checked, so an error page body is parsed like a file list.
        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: return@withContext emptyList()
        // JSON：{"files":[...]} 或 {"data":[...]}
        try {
            val json = JSONObject(body)
            // "files" is tried before "data"; if neither key holds an array the result is empty
            // rather than an error.
            val arr = json.optJSONArray("files") ?: json.optJSONArray("data") ?: return@withContext emptyList()
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            // 兜底：逐行解析 HTML/目录列表; a link gives its href, any other line its trimmed text
            val href = Regex("""href\s*=\s*"([^"]+)"""", RegexOption.IGNORE_CASE)
            body.lines().filter { it.contains(".jpg") || it.contains(".jpeg") || it.contains(".mp4") }
                .map { href.find(it)?.groupValues?.get(1) ?: it.trim().trim('/', '"') }
        }
    }

    private suspend fun downloadFile(remotePath: String): File = withContext(Dispatchers.IO) {
        val filename = remotePath.substringAfterLast('/')
        val url = if (remotePath.startsWith("http")) remotePath
                  else "http://$GLASS_IP$MEDIA_PATH$filename"
        val req = Request.Builder().url(url).build()
        val resp = httpClient.newCall(req).execute()
        // An error status or a missing body throws so the caller reports ERROR; the whole photo is
        // held in memory before writing.
        if (!resp.isSuccessful) { resp.close(); throw IOException("HTTP ${resp.code}") }
        val bytes = resp.body?.bytes() ?: throw IOException("empty body")
        outputDir.mkdirs()
        // The "glass_" prefix keeps local names apart, but a second download of the same name
        // overwrites the earlier file.
        val outFile = File(outputDir, "glass_$filename")
        FileOutputStream(outFile).use { it.write(bytes) }
        Log.i(TAG, "saved: ${outFile.absolutePath} (${outFile.length()}B)")
        outFile
    }
}
