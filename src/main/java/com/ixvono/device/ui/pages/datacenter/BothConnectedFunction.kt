/*
 * Combines two connection states, returning true only when both the ESP32 and glass states are
 * CONNECTED.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager

private class BothConnectedFunction : suspend (BleManager.State, BleManager.State) -> Boolean {
    override suspend fun invoke(esp: BleManager.State, glass: BleManager.State) =
        esp == BleManager.State.CONNECTED && glass == BleManager.State.CONNECTED
}
