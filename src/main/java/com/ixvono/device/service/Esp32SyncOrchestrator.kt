/*
 * Runs a device sync over BLE and the device's WiFi hotspot. startSync blocks overlapping runs,
 * checks the BLE link and launches runSyncFlow on an IO scope. runSyncFlow settles an AES key,
 * asks the device over BLE to open its hotspot, joins it and polls probeStatus, then lists and
 * downloads files through SyncManager. Progress goes out as SyncState through one StateFlow: each
 * phase replaces the state whole, while per-file steps copy it. The network handle lives in
 * WifiConnector and must be copied into SyncManager after every connect; finishSync and cancel
 * clear both.
 */
package com.ixvono.device.service

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.repository.DeviceRepository
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

/**
 * 编排「BLE 下发 SYNC_AP → 连接 WiFi → 获取文件列表 + 下载」流程。
 */
class Esp32SyncOrchestrator(
    internal val esp32Ble: Esp32BleManager,
    private val wifiConnector: WifiConnector,
    internal val syncManager: SyncManager,
    private val deviceRepo: DeviceRepository,
    private val soundsDir: File,
) {
    /**
     * Phases follow the order runSyncFlow moves through them; ERROR can be set from startSync,
     * from a failed connect, or after too many failed downloads.
     */
    enum class Phase {
        IDLE, BLE_KEY, BLE_AP, WIFI_CONNECT, PROBE, LISTING, DOWNLOADING, COMPLETE, ERROR
    }

    /**
     * progress is syncedFiles / totalFiles, from 0 to 1. error is only set with phase ERROR.
     */
    data class SyncState(
        val phase: Phase = Phase.IDLE,
        val message: String = "",
        val progress: Float = 0f,
        val totalFiles: Int = 0,
        val syncedFiles: Int = 0,
        val error: String? = null,
    )

    data class ApInfo(val ssid: String, val pwd: String?, val ip: String, val port: Int)

    /**
     * Writes go through the private update below, which reads the current value and assigns the
     * block's result.
     */
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    private var job: Job? = null
    private val apReqSeq = AtomicInteger(0)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set by startSync and cleared in the job's finally block or by cancel. The download loop also
     * reads it, so cancel stops the run before the next file.
     */
    private val syncRunning = AtomicBoolean(false)

    fun startSync() {
        // compareAndSet lets only one caller through. A second call while a run is active returns
        // without touching the state.
        if (!syncRunning.compareAndSet(false, true)) {
            AppLogger.w(TAG, "同步已在运行中，忽略重复请求")
            return
        }
        AppLogger.i(TAG, "开始同步流程")
        // BLE 状态检查
        val bleState = esp32Ble.state.value
        // DISCOVERING is accepted as well as CONNECTED. Any other BLE state ends the call with an
        // ERROR state and frees the running flag.
        if (bleState != BleManager.State.CONNECTED && bleState != BleManager.State.DISCOVERING) {
            AppLogger.w(TAG, "ESP32 BLE 状态异常: $bleState，无法同步")
            _state.update {
                SyncState(
                    phase = Phase.ERROR,
                    error = "ESP32 BLE 异常: $bleState",
                )
            }
            syncRunning.set(false)
            return
        }
        AppLogger.i(TAG, "BLE 状态: $bleState，启动同步...")
        // 启动前台 Service
        try { SyncForegroundService.start(IxvonoApp.getInstance()) } catch (e: Exception) { }
        job = scope.launch {
            try {
                runSyncFlow()
            } catch (e: CancellationException) {
                Log.i(TAG, "sync cancelled")
                _state.update { SyncState(phase = Phase.IDLE) }
            } catch (e: Exception) {
                Log.e(TAG, "sync failed", e)
                AppLogger.e(TAG, "同步失败", e)
                _state.update {
                    SyncState(phase = Phase.ERROR, error = e.message)
                }
            } finally {
                // Runs on success, error and cancel alike, so a new startSync is accepted once
                // this job ends.
                syncRunning.set(false)
                try { SyncForegroundService.stop(IxvonoApp.getInstance()) } catch (_: Exception) {}
            }
        }
    }

    private suspend fun runSyncFlow() {
        // Step 0: 设置 AES 密钥（优先使用缓存的密钥，跳过 BLE 下发）
        val aesKey: String
        // A stored key is reused without any BLE exchange. A new key is saved only once the
        // device acks it, so a key the device never got is sent afresh on the next run.
        val cachedKey = deviceRepo.getHttpAesKey()
        // The device only saves a key once it acks it, so an empty or missing cached key means a
        // fresh key is generated and sent.
        if (!cachedKey.isNullOrEmpty()) {
            AppLogger.i(TAG, "使用缓存的 AES 密钥，跳过 BLE 下发")
            aesKey = cachedKey
        } else {
            aesKey = Crypto.randomKeyB64()
            _state.update {
                SyncState(
                    phase = Phase.BLE_KEY,
                    message = "下发加密密钥…",
                )
            }
            try {
                esp32Ble.sendCommand(Esp32Action.SET_HTTP_KEY, aesKey)
                // Waits at most 5 s for an ok ack. A missing ack still leaves aesKey set to the
                // new key for this run; it just isn't stored.
                val ack = waitForResponse(5_000) { it is Esp32Response.SetHttpKeyAck && it.ok }
                if (ack != null) {
                    deviceRepo.setHttpAesKey(aesKey)
                    AppLogger.i(TAG, "set_http_key 已确认")
                } else {
                    AppLogger.i(TAG, "set_http_key 未收到回执")
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "set_http_key 失败，使用已有密钥")
            }
        }

        // Step 1: sync_ap（最多尝试 2 次）
        var ok = false
        // Two rounds. Each sends SYNC_AP, waits up to 5 s for ApReady, joins the hotspot with a 20
        // s timeout, then probes once a second for up to 10 s. Worst case is about 70 s before
        // ERROR.
        for (attempt in 1..2) {

            _state.update {
                SyncState(
                    phase = Phase.BLE_AP,
                    message = "开启设备热点 (${attempt}/2)…",
                )
            }
            try {
                esp32Ble.sendCommand(Esp32Action.SYNC_AP)
            } catch (e: Exception) {
                // BLE 写入失败继续
            }
            // 尝试接收 ap 帧确认，失败则直接用已知参数
            try {
                withTimeout(5_000) {
                    // The wait only waits; connecting goes ahead whether or not the frame arrives.
                    esp32Ble.responses.first { it is Esp32Response.ApReady }
                }
                AppLogger.i(TAG, "ap 帧已确认")
            } catch (_: Exception) {
                AppLogger.w(TAG, "未收到 ap 帧，直接尝试连接")
            }
            // 连接WiFi
            _state.update { SyncState(phase = Phase.WIFI_CONNECT, message = "连接设备热点…") }
            wifiConnector.connectToDevice(AP_SSID, AP_PWD, 20_000)
            // SyncManager gets the network handle WifiConnector holds after the connect. It is
            // copied by reference, so it must be refreshed after each connect.
            syncManager.deviceNetwork = wifiConnector.deviceNetwork
            for (sec in 1..10) {
                delay(1_000)
                if (syncManager.probeStatus(AP_IP, AP_PORT)) {
                    ok = true
                    AppLogger.i(TAG, "设备可达 (尝试$attempt, ${sec}s)")
                    break
                }
            }
            // A probe success in the first round skips the second round.
            if (ok) break
            AppLogger.w(TAG, "连接失败，重试 (${attempt}/2)")
        }
        if (!ok) {
            _state.update {
                SyncState(phase = Phase.ERROR, error = "无法连接设备热点，请确认设备已开机")
            }
            return
        }

        // IP 固定为 192.168.4.1
        // Step 2: 获取文件列表
        _state.update { SyncState(phase = Phase.LISTING, message = "获取文件列表…") }
        // aesKey is the cached key or the new one from step 0, even if the device never acked it.
        val files = syncManager.listFiles(AP_IP, AP_PORT, aesKey)
        AppLogger.i(TAG, "文件列表: ${files.size} 个文件")
        // An empty list still calls finishSync, so the device gets SYNC_DONE and the process
        // network binding is cleared.
        if (files.isEmpty()) {
            _state.update {
                SyncState(phase = Phase.COMPLETE, progress = 1f, message = "无新文件")
            }
            finishSync()
            return
        }
        // Step 3: download
        val total = files.size
        _state.update {
            SyncState(
                phase = Phase.DOWNLOADING,
                totalFiles = total,
                syncedFiles = 0,
                progress = 0f,
                message = "下载中 0/$total",
            )
        }
        AppLogger.i(TAG, "开始下载 $total 个文件...")
        // Downloads are saved under soundsDir, so the folder is created first.
        soundsDir.mkdirs()
        // 启动 keepalive 协程（共享 scope，下载结束后取消）
        var keepAlive = true
        // Probes the device every 8 s while files download. It runs in the shared SupervisorJob
        // scope, so a failure in it doesn't cancel the sync job; the finally block below stops it.
        val keepAliveJob = scope.launch {
            while (keepAlive) {
                delay(8_000)
                if (!keepAlive) break
                syncManager.probeStatus(AP_IP, AP_PORT)
            }
        }

        // 连续 WiFi 掉线检测与重连
        var consecutiveFails = 0
        // Tuning: a file gets 3 tries (retry 0..2), WiFi is rebuilt after 2 failed files in a row,
        // at most 3 times, and the run stops after 5 failed files in a row.
        val maxConsecutiveFails = 5
        val maxRetryPerFile = 2
        var reconnectCount = 0
        val maxReconnects = 3
        val failedNames = mutableListOf<String>()
        var synced = 0

        try {
            for (f in files) {
                if (!syncRunning.get()) {
                    AppLogger.i(TAG, "用户取消同步")
                    break
                }
                val rawName = f.name
                // Remote paths are flattened into one local name, e.g. "/rec/a.wav" becomes
                // "rec/a.wav" and then "rec_a.wav". Two paths that differ only by '/' versus '_'
                // map to the same file.
                val name = rawName.trimStart('/')
                val flatName = name.replace("/", "_")
                val localFile = File(soundsDir, flatName)
                // 本地已存在同名大小文件 → 跳过，不重新下载
                if (localFile.exists() && localFile.length() == f.size) {
                    synced++
                    consecutiveFails = 0
                    _state.update {
                        it.copy(
                            syncedFiles = synced,
                            progress = synced.toFloat() / total,
                            message = "跳过 $name",
                        )
                    }
                    continue
                }
                var downloaded = false
                // 重试循环
                for (retry in 0..maxRetryPerFile) {
                    // After reconnectWifi or cancel has cleared it, the handle is copied back from
                    // WifiConnector before the next try.
                    if (syncManager.deviceNetwork == null) {
                        syncManager.deviceNetwork = wifiConnector.deviceNetwork
                    }
                    val tmpFile = File(soundsDir, "$flatName.tmp")
                    // The length of a leftover .tmp file is passed as the resume offset, so a 40
                    // 000-byte partial file resumes at byte 40 000 rather than 0.
                    val resumeOffset = if (tmpFile.exists()) tmpFile.length() else 0L
                    val file = syncManager.downloadFile(rawName, AP_IP, AP_PORT, aesKey, soundsDir, resumeOffset)
                    if (file != null) {
                        downloaded = true
                        synced++; consecutiveFails = 0
                        _state.update {
                            it.copy(
                                syncedFiles = synced,
                                progress = synced.toFloat() / total,
                                message = "$synced/$total",
                            )
                        }
                        // The device copy is deleted over BLE only after a download succeeds. A
                        // failed delete is only logged; the file still counts as synced.
                        try { esp32Ble.sendCommand(Esp32Action.DELETE, rawName) } catch (_: Exception) {
                            AppLogger.d(TAG, "删除设备文件失败(非致命): $name")
                        }
                        break
                    }
                    // The 500 ms pause only happens between tries, not after the last one.
                    if (retry < maxRetryPerFile) {
                        AppLogger.w(TAG, "下载失败，重试 $name (${retry + 1}/$maxRetryPerFile)")
                        delay(500)
                    }
                }
                if (!downloaded) {
                    consecutiveFails++
                    failedNames.add(name)
                    // 可能 WiFi 已断，尝试重连
                    if (consecutiveFails >= 2 && reconnectCount < maxReconnects) {
                        AppLogger.w(TAG, "WiFi 可能已断开，尝试重连 (${reconnectCount + 1}/$maxReconnects)...")
                        _state.update { it.copy(message = "WiFi断开，正在重连...") }
                        // Only a successful reconnect counts toward the limit and resets the
                        // streak. The current file then gets one more try, which resumes from its
                        // .tmp file.
                        if (reconnectWifi()) {
                            reconnectCount++
                            consecutiveFails = 0
                            // 重连后重试当前文件（用断点续传）
                            val tmpFile = File(soundsDir, "$flatName.tmp")
                            val resumeOffset = if (tmpFile.exists()) tmpFile.length() else 0L
                            val file = syncManager.downloadFile(rawName, AP_IP, AP_PORT, aesKey, soundsDir, resumeOffset)
                            if (file != null) {
                                downloaded = true
                                synced++; consecutiveFails = 0
                                _state.update {
                                    it.copy(
                                        syncedFiles = synced,
                                        progress = synced.toFloat() / total,
                                        message = "$synced/$total",
                                    )
                                }
                                try { esp32Ble.sendCommand(Esp32Action.DELETE, rawName) } catch (_: Exception) {}
                            }
                        }
                    }
                    if (!downloaded) {
                        AppLogger.w(TAG, "下载失败 ($consecutiveFails/$maxConsecutiveFails): $name")
                        _state.update {
                            it.copy(syncedFiles = synced, progress = synced.toFloat() / total, message = "失败: $name")
                        }
                        // With maxConsecutiveFails 5, a streak of 5 sets ERROR and leaves the
                        // loop. A streak can also reset through a skip, a success or a reconnect.
                        if (consecutiveFails >= maxConsecutiveFails) {
                            _state.update {
                                it.copy(phase = Phase.ERROR, error = "WiFi断连，$maxConsecutiveFails 个文件下载失败")
                            }
                            break
                        }
                    }
                }
            }
            if (_state.value.phase == Phase.ERROR) {
                // Five failures in a row: the ERROR state set by the break above stays.
            } else if (failedNames.isNotEmpty()) {
                AppLogger.w(TAG, "同步部分完成: $synced/$total 成功, ${failedNames.size} 失败")
                _state.update {
                    SyncState(
                        phase = Phase.COMPLETE,
                        progress = 1f,
                        totalFiles = total,
                        syncedFiles = synced,
                        message = "已完成 $synced/$total（${failedNames.size} 个失败，可重试）",
                    )
                }
            } else {
                _state.update {
                    SyncState(
                        phase = Phase.COMPLETE,
                        progress = 1f,
                        totalFiles = total,
                        syncedFiles = synced,
                        message = "完成 $synced/$total 文件",
                    )
                }
            }
        } finally {
            // The flag is cleared and the job cancelled, so the keepalive loop stops whether the
            // loop ended normally or threw.
            keepAlive = false
            keepAliveJob.cancel()
        }
        // Not reached if the loop throws; then the job's catch block sets the state.
        finishSync()
    }

    private suspend fun reconnectWifi(): Boolean {
        AppLogger.i(TAG, "快速重连 WiFi+BEL: BL-XingKou-A271")
        _state.update { it.copy(message = "WiFi断开，正在重连...") }
        // The stale handle is dropped first so SyncManager doesn't use the old network while
        // rejoining.
        syncManager.deviceNetwork = null
        delay(1_000)
        // The hotspot fallback below needs BLE. If the link is down, a scan connects to the first
        // device it reports, and the call gives up after 12 s without CONNECTED.
        if (esp32Ble.state.value != BleManager.State.CONNECTED) {
            AppLogger.w(TAG, "BLE 已断开，先重连 BLE...")
            try {
                esp32Ble.startScan({ dev -> esp32Ble.connect(dev) }, { AppLogger.w(TAG, "BLE 扫描超时") })
                withTimeout(12_000) { esp32Ble.state.first { it == BleManager.State.CONNECTED } }
                AppLogger.i(TAG, "BLE 已恢复")
            } catch (e: Exception) {
                AppLogger.w(TAG, "BLE 重连失败: ${e.message}")
                return false
            }
        }
        // First a plain rejoin with 15 s to connect and 10 s of probes. This covers a hotspot that
        // is still up.
        wifiConnector.connectToDevice(AP_SSID, AP_PWD, 15_000)
        syncManager.deviceNetwork = wifiConnector.deviceNetwork
        for (i in 1..10) {
            delay(1_000)
            if (syncManager.probeStatus(AP_IP, AP_PORT)) { AppLogger.i(TAG, "WiFi 重连成功 (${i}s)"); return true }
        }
        AppLogger.w(TAG, "直连失败，通过 BLE 激活热点...")
        try {
            // Fallback: ask the device to reopen its hotspot and give it 5 s before rejoining. An
            // exception here ends with false.
            esp32Ble.sendCommand(Esp32Action.SYNC_AP)
            delay(5_000)
            wifiConnector.connectToDevice(AP_SSID, AP_PWD, 15_000)
            syncManager.deviceNetwork = wifiConnector.deviceNetwork
            for (i in 1..10) {
                delay(1_000)
                if (syncManager.probeStatus(AP_IP, AP_PORT)) { AppLogger.i(TAG, "BLE 重激活成功 (${i}s)"); return true }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "BLE 重激活失败: ${e.message}")
            return false
        }
        return false
    }

    /**
     * Order: SYNC_DONE goes out over BLE first. Then SyncManager's handle is cleared, the process
     * is unbound from the device network so normal traffic resumes, and WifiConnector's handle is
     * cleared last.
     */
    private suspend fun finishSync() {
        // 通知设备同步完成
        try { esp32Ble.sendCommand(Esp32Action.SYNC_DONE) } catch (_: Exception) {}
        syncManager.deviceNetwork = null
        try {
            val cm = IxvonoApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.bindProcessToNetwork(null)
        } catch (_: Exception) {}
        wifiConnector.deviceNetwork = null
    }

    /**
     * Can be called from any thread. It clears the running flag before cancelling the job, so the
     * download loop also stops at its next check. The state is set to IDLE here at once, not only
     * when the job's catch block runs.
     */
    fun cancel() {
        syncRunning.set(false)
        job?.cancel()
        wifiConnector.deviceNetwork = null
        syncManager.deviceNetwork = null
        syncManager.reset()
        _state.value = SyncState()
        try { SyncForegroundService.stop(IxvonoApp.getInstance()) } catch (_: Exception) {}
    }

    private suspend fun waitForResponse(
        timeoutMs: Long = 10_000,
        predicate: (Esp32Response) -> Boolean,
    ): Esp32Response? {
        // The wait is split into 500 ms windows up to timeoutMs. Each window catches only its own
        // timeout and then subscribes again. A 5 000 ms timeout gives about 10 windows, after
        // which null is returned.
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMs) {
            try {
                return withTimeout(500) {
                    // The first response that matches the predicate ends the wait; other responses
                    // are skipped.
                    esp32Ble.responses.mapNotNull { it.takeIf(predicate) }.first()
                }
            } catch (_: TimeoutCancellationException) { /* retry */ }
        }
        return null
    }

    private fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        // Reads and writes in two steps; the block gets the value current at the call.
        value = block(value)
    }

    companion object {
        /** 设备热点地址 host:port，系统属性 ixvono.esp32 可改，默认 192.168.4.1:80 */
        private val apAddress: String get() = System.getProperty("ixvono.esp32", "192.168.4.1:80")
        val AP_IP: String get() = apAddress.substringBeforeLast(':')
        /**
         * The port is the text after the last ':' and is parsed to Int. A value without a numeric
         * port throws here.
         */
        val AP_PORT: Int get() = apAddress.substringAfterLast(':').toInt()
        const val AP_PWD = "12345678"
        const val AP_SSID = "BL-XingKou-A271"
        const val TAG = "Esp32Sync"
    }
}
