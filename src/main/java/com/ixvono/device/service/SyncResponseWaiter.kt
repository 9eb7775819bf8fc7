/*
 * Suspends until the BLE response flow delivers a successful ApReady response and returns it. Any
 * failed ApReady and all other responses are skipped while waiting continues.
 */
package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** 抽出的调用点：等待 ESP32 通知 ApReady 响应 */
internal class SyncResponseWaiter(
    private val orchestrator: Esp32SyncOrchestrator,
) {
    suspend operator fun invoke(scope: CoroutineScope): Esp32Response =
        orchestrator.esp32Ble.responses.first { SyncResponseApReadyMatcher()(it) }
}
