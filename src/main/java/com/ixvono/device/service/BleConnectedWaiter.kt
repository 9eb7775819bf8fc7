/*
 * Suspends until the orchestrator's BLE state flow emits CONNECTED, then returns that state.
 */
package com.ixvono.device.service

import com.ixvono.device.device.ble.BleManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** 抽出重连 Wi-Fi 时等待 BLE 连接建立的调用点 */
internal class BleConnectedWaiter(
    private val orchestrator: Esp32SyncOrchestrator,
) {
    /**
     * Earlier non-CONNECTED states are skipped, and the wait keeps going until a match arrives.
     */
    suspend operator fun invoke(scope: CoroutineScope): BleManager.State =
        orchestrator.esp32Ble.state.first { BleConnectedMatcher()(it) }
}
