/*
 * Suspends until the orchestrator's response flow emits an Esp32 response that satisfies the given
 * predicate, then returns that response.
 */
package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** 抽出的调用点：等待指定响应 */
internal class PredicateResponseWaiter(
    private val orchestrator: Esp32SyncOrchestrator,
    private val predicate: (Esp32Response) -> Boolean,
) {
    /**
     * A new matcher is built for each emission, and it only forwards to the predicate.
     */
    suspend operator fun invoke(scope: CoroutineScope): Esp32Response =
        orchestrator.esp32Ble.responses.first { PredicateResponseMatcher(predicate)(it) }
}
