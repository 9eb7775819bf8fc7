/*
 * Backs the device manager screen by copying the state of two BLE links, the ESP32 and the
 * glasses, into one UiState and passing user actions on to shared managers held by the application
 * object. Two collectors started in init run for the lifetime of viewModelScope, and each writes
 * only its own pair of flags. The toggle methods read the current snapshot to choose between
 * disconnecting and scanning. The sync methods hand off to orchestrators without checking
 * connection state.
 */
package com.ixvono.device.ui.pages.devicemanager

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.Esp32SyncOrchestrator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Logic for the device manager page: toggle connection states, trigger
 * sync operations. UI state is exposed as a single StateFlow.
 */
class DeviceManagerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Assumes the manifest declares IxvonoApp as the application class; any other Application
     * makes this cast throw at construction.
     */
    private val appCtx: IxvonoApp = app as IxvonoApp

    /**
     * Every default describes a disconnected device with nothing known about it, so the screen
     * shows that until the first collector emission.
     */
    data class UiState(
        val esp32Connected: Boolean = false,
        val esp32Connecting: Boolean = false,
        val esp32Name: String? = null,
        val esp32Ip: String? = null,
        val esp32ApActive: Boolean = false,
        val esp32ApSsid: String? = null,
        val glassConnected: Boolean = false,
        val glassConnecting: Boolean = false,
        val glassName: String? = null,
        val glassBattery: Int? = null,
        val glassWifiSsid: String? = null,
        val glassFileCount: Int? = null,
    )

    /**
     * Only this class writes this backing flow. The UI sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * These getters read from appCtx on each access rather than caching, so they always return
     * whatever instance the application holds.
     */
    private val esp32Ble: Esp32BleManager get() = appCtx.esp32Ble
    private val glassBle: GlassBleManager get() = appCtx.glassBle
    private val syncOrch: Esp32SyncOrchestrator get() = appCtx.esp32SyncOrchestrator

    init {
        viewModelScope.launch {
            esp32Ble.state.collect { state ->
                val connected = state == BleManager.State.CONNECTED
                // SCANNING counts as connecting so the UI shows progress during the scan. For
                // example, SCANNING gives connected=false and connecting=true, while any state
                // other than the three named gives false for both.
                val connecting = state == BleManager.State.CONNECTING || state == BleManager.State.SCANNING
                // update applies the copy atomically, so the glass collector's writes to its own
                // fields are not lost when both collectors emit close together.
                _uiState.update { it.copy(esp32Connected = connected, esp32Connecting = connecting) }
            }
        }
        viewModelScope.launch {
            glassBle.state.collect { state ->
                val connected = state == BleManager.State.CONNECTED
                val connecting = state == BleManager.State.CONNECTING || state == BleManager.State.SCANNING
                _uiState.update { it.copy(glassConnected = connected, glassConnecting = connecting) }
            }
        }
    }

    fun toggleEsp32() {
        // The choice rests on the last snapshot. While the link is still connecting this flag is
        // false, so another tap starts a new scan.
        if (_uiState.value.esp32Connected) {
            Log.i(TAG, "断开 ESP32")
            AppLogger.i(TAG, "断开 ESP32 BLE")
            esp32Ble.disconnect()
        } else {
            Log.i(TAG, "扫描 ESP32...")
            AppLogger.i(TAG, "开始扫描 ESP32 BLE 设备")
            // The arguments are, by position, the found, timeout and error callbacks.
            esp32Ble.startScan(
                { dev ->
                    Log.i(TAG, "发现 ESP32: ${dev.name} ${dev.address}")
                    AppLogger.i(TAG, "发现 ESP32: ${dev.name} (${dev.address}), 正在连接...")
                    // Each device the scan reports goes straight to connect, with no further
                    // filtering here.
                    esp32Ble.connect(dev)
                },
                {
                    Log.w(TAG, "ESP32 扫描超时")
                    AppLogger.w(TAG, "ESP32 扫描超时 (10s)")
                },
                { e ->
                    Log.e(TAG, "ESP32 扫描错误: $e")
                    AppLogger.e(TAG, "ESP32 扫描错误: $e")
                },
            )
        }
    }

    fun toggleGlass() {
        if (_uiState.value.glassConnected) {
            Log.i(TAG, "断开眼镜")
            glassBle.disconnect()
        } else {
            Log.i(TAG, "扫描眼镜...")
            // This mirrors the ESP32 flow, but it logs only to Log and not to AppLogger.
            glassBle.startScan(
                { dev ->
                    Log.i(TAG, "发现眼镜: ${dev.name} ${dev.address}")
                    glassBle.connect(dev)
                },
                { Log.w(TAG, "眼镜扫描超时") },
                { Log.e(TAG, "眼镜扫描错误: $it") },
            )
        }
    }

    fun startSync() {
        Log.i(TAG, "触发 ESP32 热点同步")
        // The call is forwarded regardless of whether the ESP32 link is connected.
        syncOrch.startSync()
    }

    fun glassWifiSync() {
        Log.i(TAG, "触发眼镜 WiFi 同步")
        // This orchestrator is read from appCtx on every call instead of through a getter like the
        // ones above.
        appCtx.glassSyncOrchestrator.startSync()
    }

    fun goDataCenter() {
    }

    companion object {
        /**
         * Both Log and AppLogger entries from this class share this tag.
         */
        const val TAG = "DevMgrVM"
    }
}
