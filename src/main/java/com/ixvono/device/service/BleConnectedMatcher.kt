/*
 * Checks whether a BLE manager state equals CONNECTED, so it can serve as a flow filter.
 */
package com.ixvono.device.service

import com.ixvono.device.device.ble.BleManager

internal class BleConnectedMatcher {
    suspend operator fun invoke(state: BleManager.State): Boolean = state == BleManager.State.CONNECTED
}
