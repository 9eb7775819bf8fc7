/*
 * Copies ESP32 sync orchestrator states into the model's UI state and, once a sync completes,
 * clears the cache and reloads the tab, counts and unsynced hint.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.Esp32SyncOrchestrator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class EspSyncCollector(private val model: DataCenterViewModel) : FlowCollector<Esp32SyncOrchestrator.SyncState> {
    override suspend fun emit(state: Esp32SyncOrchestrator.SyncState) {
        model._uiState.update {
            // Any phase other than IDLE, COMPLETE or ERROR counts as running; progress and message
            // are copied in every phase.
            val running = state.phase != Esp32SyncOrchestrator.Phase.IDLE &&
                state.phase != Esp32SyncOrchestrator.Phase.COMPLETE &&
                state.phase != Esp32SyncOrchestrator.Phase.ERROR
            it.copy(espSyncing = running, syncProgress = state.progress, syncMsg = state.message)
        }
        // Only COMPLETE refreshes, after the UI update; ERROR leaves cached data untouched.
        if (state.phase == Esp32SyncOrchestrator.Phase.COMPLETE) {
            model.cache.clear()
            model.loadTab()
            model.updateCounts()
            model.updateUnsyncedHint()
        }
    }
}
