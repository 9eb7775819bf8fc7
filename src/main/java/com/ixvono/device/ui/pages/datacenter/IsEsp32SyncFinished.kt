/*
 * Treats COMPLETE and ERROR as terminal, so the ESP32 await ends on failure as well as on success.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.Esp32SyncOrchestrator

internal fun isEsp32SyncFinished(state: Esp32SyncOrchestrator.SyncState): Boolean =
    state.phase == Esp32SyncOrchestrator.Phase.COMPLETE ||
        state.phase == Esp32SyncOrchestrator.Phase.ERROR
