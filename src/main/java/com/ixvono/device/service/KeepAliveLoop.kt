/*
 * Probes device status at the fixed AP address every three seconds while a shared boolean flag
 * stays true. The caller stops the loop by clearing that flag.
 */
package com.ixvono.device.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 抽出的调用点：3 秒间隔 GET /status 保活循环 */
internal class KeepAliveLoop(
    private val keepAlive: kotlin.jvm.internal.Ref.BooleanRef,
    private val orchestrator: Esp32SyncOrchestrator,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (keepAlive.element) {
            delay(3000)
            // The flag is checked again after the delay, so a stop requested during the wait skips
            // the next probe.
            if (keepAlive.element) {
                orchestrator.syncManager.probeStatus(Esp32SyncOrchestrator.AP_IP, Esp32SyncOrchestrator.AP_PORT)
            }
        }
    }
}
