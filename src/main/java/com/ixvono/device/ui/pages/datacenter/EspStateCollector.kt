/*
 * Mirrors each ESP32 BLE state into the model's UI flags, probes file stats on connect and resets
 * the device total on disconnect.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class EspStateCollector(private val model: DataCenterViewModel) : FlowCollector<BleManager.State> {
    override suspend fun emit(state: BleManager.State) {
        model._uiState.update {
            // SCANNING, DISCOVERING and CONNECTING all count as connecting; any other state except
            // CONNECTED clears both flags.
            it.copy(
                esp32Connected = state == BleManager.State.CONNECTED,
                esp32Connecting = state == BleManager.State.CONNECTING
                    || state == BleManager.State.SCANNING
                    || state == BleManager.State.DISCOVERING
            )
        }
        // ESP32 connected → probe file stats
        if (state == BleManager.State.CONNECTED) {
            model.probeFileStats()
        }
        // On disconnect, reset stats
        if (state == BleManager.State.DISCONNECTED) {
            // Reset only on DISCONNECTED; other states, such as SCANNING, keep the previous total.
            model.espDeviceTotal = -1
        }
    }
}
