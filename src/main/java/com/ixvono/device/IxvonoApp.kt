/*
 * Acts as the process-wide singleton that builds and shares the app's dependencies: preferences, a
 * database opened for the "default" user, the backend API, two BLE managers, the repositories and
 * the sync and photo services. Each dependency is a lazy property, so it is built on first access
 * and then shared by everything that reads it. onCreate publishes the instance, starts the logger,
 * registers foreground and background callbacks, and starts a collector that sends the ESP32 a
 * time sync whenever its BLE state reports CONNECTED. Going to the foreground connects the ESP32
 * and the glasses in parallel behind an AtomicBoolean guard. Going to the background disconnects
 * both only when no auto-connect is running and neither orchestrator is mid-sync.
 */
package com.ixvono.device

import android.app.Application
import com.ixvono.device.data.api.ApiClient
import com.ixvono.device.data.api.BackendApi
import com.ixvono.device.data.db.IxvonoDatabase
import com.ixvono.device.data.prefs.PrefsManager
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.repository.DeviceRepository
import com.ixvono.device.repository.TranscriptRepository
import com.ixvono.device.repository.UserRepository
import com.ixvono.device.service.AppLifecycleManager
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.GlassPhotoService
import com.ixvono.device.service.GlassSyncOrchestrator
import com.ixvono.device.service.NetworkMonitor
import com.ixvono.device.service.SyncManager
import com.ixvono.device.service.WifiConnector
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * Application 入口，提供全局单例依赖
 */
open class IxvonoApp : Application() {

    companion object {
        /**
         * This is set in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: IxvonoApp
            private set
        /**
         * Java callers see this as requireInstance. It fails the same way as instance when called
         * before onCreate.
         */
        @JvmName("requireInstance") fun getInstance(): IxvonoApp = instance
    }

    /** 认证令牌内存缓存 */
    @Volatile var tokenCache: String? = null

    val prefsManager: PrefsManager by lazy { PrefsManager(this) }
    /**
     * The database is always opened for the fixed user key "default".
     */
    val database: IxvonoDatabase by lazy { IxvonoDatabase.forUser(this, "default") }
    /**
     * The base URL is resolved once, on first access, so later changes to the system property do
     * not reach this instance.
     */
    val backendApi: BackendApi by lazy { buildBackendApi() }
    val esp32Ble: Esp32BleManager by lazy { Esp32BleManager(this) }
    val glassBle: GlassBleManager by lazy { GlassBleManager(this) }
    val transcriptRepo: TranscriptRepository by lazy {
        TranscriptRepository(database.transcriptDao())
    }
    val userRepo: UserRepository by lazy {
        // The API is passed as a lambda, so building UserRepository does not force backendApi to
        // be created.
        UserRepository(prefsManager) { backendApi }
    }
    val deviceRepo: DeviceRepository by lazy { DeviceRepository(prefsManager) }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(this) }
    val wifiConnector: WifiConnector by lazy { WifiConnector(this) }
    val syncManager: SyncManager by lazy { SyncManager() }
    /**
     * The ESP32 orchestrator shares esp32Ble and wifiConnector with the other services and keeps
     * its sounds under filesDir/sounds.
     */
    val esp32SyncOrchestrator: Esp32SyncOrchestrator by lazy {
        Esp32SyncOrchestrator(
            esp32Ble = esp32Ble,
            wifiConnector = wifiConnector,
            syncManager = syncManager,
            deviceRepo = deviceRepo,
            soundsDir = File(filesDir, "sounds")
        )
    }
    val glassPhotoService: GlassPhotoService by lazy {
        GlassPhotoService(
            glassBle = glassBle,
            wifiConnector = wifiConnector,
            outputDir = File(filesDir, "glasses/photos")
        )
    }
    /**
     * Photos from GlassPhotoService go to filesDir/glasses/photos, which is a subdirectory of this
     * orchestrator's filesDir/glasses.
     */
    val glassSyncOrchestrator: GlassSyncOrchestrator by lazy {
        GlassSyncOrchestrator(
            glassBle = glassBle,
            wifiConnector = wifiConnector,
            outputDir = File(filesDir, "glasses")
        )
    }

    // ==================== App 生命周期管理 ====================

    /** 生命周期管理器：前/后台切换时自动连接和断开设备 */
    val appLifecycle: AppLifecycleManager by lazy {
        AppLifecycleManager(
            context = this,
            onForeground = {
                AppLogger.i("IxvonoApp", "app → foreground，自动连接设备")
                autoConnectDevices()
            },
            onBackground = {
                AppLogger.i("IxvonoApp", "app → background，自动断开设备")
                autoDisconnectIfIdle()
            },
        )
    }

    /** 自动连接防抖 */
    private val autoConnecting = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling this scope, so the time-sync
     * collector survives a failed auto-connect.
     */
    private val autoConnectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 构建 BackendApi 实例 */
    fun buildBackendApi(): BackendApi {
        return ApiClient.createBackendApi(
            baseUrl = resolveBaseUrl(),
            tokenProvider = { tokenCache }
        )
    }

    fun resolveBaseUrl(): String {
        // The "ixvono.backend" JVM system property overrides the default URL when it is set.
        return System.getProperty("ixvono.backend", "http://203.0.113.10:3000/api")
    }

    /**
     * 并行尝试连接 ESP32 和眼镜
     */
    private fun autoConnectDevices() {
        AppLogger.i("IxvonoApp", "autoConnectDevices() 被调用, autoConnecting=${autoConnecting.get()}")
        // If a run is already in progress, compareAndSet fails, so repeated foreground events do
        // not start overlapping scans.
        if (!autoConnecting.compareAndSet(false, true)) {
            AppLogger.d("IxvonoApp", "自动连接已在运行中，跳过")
            return
        }
        autoConnectScope.launch {
            try {
                AppLogger.i("IxvonoApp", "开始自动连接...")
                // Both jobs start before either is awaited, so they run at the same time. In the
                // worst case each takes two 15 s waits plus one 2 s pause, about 32 s in total.
                val espDeferred = async { ensureEspConnected() }
                val glassDeferred = async { ensureGlassConnected() }
                val espOk = espDeferred.await()
                val glassOk = glassDeferred.await()
                AppLogger.i("IxvonoApp", "自动连接结果: ESP32=$espOk 眼镜=$glassOk")
            } catch (e: Exception) {
                AppLogger.e("IxvonoApp", "自动连接异常", e)
            } finally {
                // The flag is cleared even after an exception, so the next foreground event can
                // try again.
                autoConnecting.set(false)
            }
        }
    }

    /** 扫描并连接 ESP32，已连接则跳过 */
    internal suspend fun ensureEspConnected(): Boolean {
        return withContext(Dispatchers.Main) {
            // An already connected device returns true at once, with no scan.
            if (esp32Ble.state.value == BleManager.State.CONNECTED) return@withContext true
            var ok = false
            for (attempt in 1..2) {
                AppLogger.i("IxvonoApp", "自动连接 ESP32 (尝试 $attempt/2)...")
                try {
                    // The connect call is made from the scan callback. Success is detected only by
                    // the state flow below, not by this call.
                    esp32Ble.startScan(
                        onDeviceFound = { device -> esp32Ble.connect(device) },
                        onTimeout = { AppLogger.w("IxvonoApp", "ESP32 扫描超时") }
                    )
                    // On timeout this throws TimeoutCancellationException. The catch below handles
                    // it as a failed attempt. For example, if attempt 1 times out at 15 s, there
                    // is a 2 s pause, then attempt 2.
                    withTimeout(15_000) {
                        esp32Ble.state.first { it == BleManager.State.CONNECTED }
                    }
                    ok = true
                    AppLogger.i("IxvonoApp", "ESP32 已连接")
                    break
                } catch (e: Exception) {
                    AppLogger.w("IxvonoApp", "ESP32 连接失败($attempt/2): ${e.message}")
                    // The pause happens only between attempts. After attempt 2 fails, ok stays
                    // false and is returned.
                    if (attempt < 2) delay(2000)
                }
            }
            ok
        }
    }

    /** 扫描并连接眼镜，已连接则跳过 */
    internal suspend fun ensureGlassConnected(): Boolean {
        // This follows the same flow as ensureEspConnected, using glassBle: skip if connected, up
        // to two scans, 15 s waits and a 2 s pause.
        return withContext(Dispatchers.Main) {
            if (glassBle.state.value == BleManager.State.CONNECTED) return@withContext true
            var ok = false
            for (attempt in 1..2) {
                AppLogger.i("IxvonoApp", "自动连接眼镜 (尝试 $attempt/2)...")
                try {
                    glassBle.startScan(
                        onDeviceFound = { device -> glassBle.connect(device) },
                        onTimeout = { AppLogger.w("IxvonoApp", "眼镜扫描超时") }
                    )
                    withTimeout(15_000) {
                        glassBle.state.first { it == BleManager.State.CONNECTED }
                    }
                    ok = true
                    AppLogger.i("IxvonoApp", "眼镜已连接")
                    break
                } catch (e: Exception) {
                    AppLogger.w("IxvonoApp", "眼镜连接失败($attempt/2): ${e.message}")
                    if (attempt < 2) delay(2000)
                }
            }
            ok
        }
    }

    /** 进入后台时若无活跃同步则断开 BLE 释放资源 */
    private fun autoDisconnectIfIdle() {
        // BLE is left alone while auto-connect is still scanning or waiting, so it is not
        // disconnected in the middle of that work.
        if (autoConnecting.get()) {
            AppLogger.i("IxvonoApp", "自动连接进行中，保持 BLE")
            return
        }
        val espPhase = esp32SyncOrchestrator.state.value.phase
        // IDLE, COMPLETE and ERROR count as idle. Any other phase means a sync is using the link.
        val espIdle = espPhase == Esp32SyncOrchestrator.Phase.IDLE ||
                espPhase == Esp32SyncOrchestrator.Phase.COMPLETE ||
                espPhase == Esp32SyncOrchestrator.Phase.ERROR
        val glassPhase = glassSyncOrchestrator.state.value.phase
        val glassIdle = glassPhase == GlassSyncOrchestrator.Phase.IDLE ||
                glassPhase == GlassSyncOrchestrator.Phase.COMPLETE ||
                glassPhase == GlassSyncOrchestrator.Phase.ERROR
        // Both devices must be idle. If either is syncing, both links are kept.
        if (espIdle && glassIdle) {
            AppLogger.i("IxvonoApp", "无活跃同步，断开 BLE")
            // Each disconnect swallows its own exception, so a failure on the ESP32 still lets the
            // glasses disconnect.
            try { esp32Ble.disconnect() } catch (e: Exception) {}
            try { glassBle.disconnect() } catch (e: Exception) {}
        } else {
            AppLogger.i("IxvonoApp", "同步进行中 (ESP32=${!espIdle} 眼镜=${!glassIdle})，保持 BLE")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The instance is published first, so code running later in onCreate can use getInstance.
        instance = this

        // 第一时间初始化日志，捕获所有后续日志
        AppLogger.init(filesDir)
        AppLogger.i("IxvonoApp", "onCreate 完成，注册生命周期回调")

        // 注册前后台切换监听
        appLifecycle.init()

        // BLE 连接上后自动发送时间同步
        autoConnectScope.launch {
            // This collector runs for the lifetime of autoConnectScope. Each CONNECTED value it
            // receives sends one TIME_SYNC, including after every reconnect.
            esp32Ble.state.collect { s ->
                if (s == BleManager.State.CONNECTED) {
                    // The value is Unix time in whole seconds. For example, 1_700_000_000_123 ms
                    // becomes 1700000000, which is sent as a decimal string.
                    val now = System.currentTimeMillis() / 1000
                    AppLogger.i("IxvonoApp", "BLE 已连接，自动对时: $now")
                    esp32Ble.sendCommand(Esp32Action.TIME_SYNC, now.toString())
                }
            }
        }
    }
}
