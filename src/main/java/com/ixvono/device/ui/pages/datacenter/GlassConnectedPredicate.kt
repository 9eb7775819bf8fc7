/*
 * Predicate over a BLE state that is true only for CONNECTED.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager

private class GlassConnectedPredicate : suspend (BleManager.State) -> Boolean {
    override suspend fun invoke(state: BleManager.State) = state == BleManager.State.CONNECTED
}
