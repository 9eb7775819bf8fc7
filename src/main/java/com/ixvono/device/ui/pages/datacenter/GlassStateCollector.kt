/*
 * Mirrors each glass BLE state into the model's connected and connecting UI flags and probes glass
 * file stats whenever the state becomes CONNECTED.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class GlassStateCollector(private val model: DataCenterViewModel) : FlowCollector<BleManager.State> {
    override suspend fun emit(state: BleManager.State) {
        model._uiState.update {
            // SCANNING, DISCOVERING and CONNECTING count as connecting; unlike the ESP32
            // collector, a disconnect resets no device total.
            it.copy(
                glassConnected = state == BleManager.State.CONNECTED,
                glassConnecting = state == BleManager.State.CONNECTING
                    || state == BleManager.State.SCANNING
                    || state == BleManager.State.DISCOVERING
            )
        }
        // Glass connected → probe file stats
        if (state == BleManager.State.CONNECTED) {
            model.probeGlassFileStats()
        }
    }
}
