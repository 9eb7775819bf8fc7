/*
 * Holds the combined ESP32 and glasses connection state as a read-only StateFlow and collapses
 * detailed BLE states into a four-value summary. Everything starts disconnected.
 */
package com.ixvono.device.service

import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.device.glass.GlassBleManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 设备连接协调器 — 管理 ESP32 + 蓝牙眼镜的连接状态。
 */
class DeviceCoordinator(
    private val esp32Ble: Esp32BleManager,
    private val glassBle: GlassBleManager
) {
    enum class DeviceConnState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

    /**
     * Only this class can write the state; callers get the read-only view below.
     */
    private val _deviceState = MutableStateFlow(DeviceState())
    val deviceState: StateFlow<DeviceState> = _deviceState.asStateFlow()

    data class DeviceState(
        val esp32Connected: Boolean = false,
        val glassConnected: Boolean = false,
        val esp32State: BleManager.State = BleManager.State.DISCONNECTED,
        val glassState: BleManager.State = BleManager.State.DISCONNECTED
    )

    /**
     * Reads the current value on each access rather than observing it. It is true if either flag
     * is set.
     */
    val anyConnected: Boolean get() = _deviceState.value.esp32Connected || _deviceState.value.glassConnected

    // Snapshot of the ESP32 state taken once at construction
    val esp32ConnState: StateFlow<DeviceConnState> =
        MutableStateFlow(mapBleState(_deviceState.value.esp32State)).asStateFlow()

    /**
     * Scanning, connecting and discovering all become CONNECTING, and disconnecting counts as
     * DISCONNECTED. Because there is no else, the when expression must cover every
     * BleManager.State value to compile.
     */
    private fun mapBleState(s: BleManager.State): DeviceConnState = when (s) {
        BleManager.State.DISCONNECTED, BleManager.State.DISCONNECTING -> DeviceConnState.DISCONNECTED
        BleManager.State.CONNECTING, BleManager.State.DISCOVERING, BleManager.State.SCANNING -> DeviceConnState.CONNECTING
        BleManager.State.CONNECTED -> DeviceConnState.CONNECTED
        BleManager.State.ERROR -> DeviceConnState.ERROR
    }

    fun autoConnect() {
    }
}
