/*
 * Suspends until the ESP32 sync orchestrator's state reaches COMPLETE or ERROR, then returns that
 * state.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.Esp32SyncOrchestrator
import kotlinx.coroutines.flow.first

private suspend fun DataCenterViewModel.awaitEsp32SyncFinished(): Esp32SyncOrchestrator.SyncState =
    appCtx.esp32SyncOrchestrator.state.first(::isEsp32SyncFinished)
