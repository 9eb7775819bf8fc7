/*
 * Copies glass sync orchestrator states into the model's UI state and, on COMPLETE, clears the
 * cache and reloads the tab, counts and unsynced hint.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.GlassSyncOrchestrator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GlassSyncCollector(private val model: DataCenterViewModel) : FlowCollector<GlassSyncOrchestrator.SyncState> {
    override suspend fun emit(state: GlassSyncOrchestrator.SyncState) {
        val running = state.phase != GlassSyncOrchestrator.Phase.IDLE &&
            state.phase != GlassSyncOrchestrator.Phase.COMPLETE &&
            state.phase != GlassSyncOrchestrator.Phase.ERROR
        model._uiState.update {
            // Progress and message change only while running, so IDLE, COMPLETE and ERROR keep the
            // last running values; a negative deviceFileCount keeps the old glassDeviceTotal, so
            // -1 leaves it unchanged and 12 replaces it.
            it.copy(
                glassSyncing = running,
                syncProgress = if (running) state.progress else it.syncProgress,
                syncMsg = if (running) state.message else it.syncMsg,
                glassDeviceTotal = if (state.deviceFileCount >= 0) state.deviceFileCount else it.glassDeviceTotal
            )
        }
        // ERROR triggers no refresh; only COMPLETE does.
        if (state.phase == GlassSyncOrchestrator.Phase.COMPLETE) {
            model.cache.clear()
            model.loadTab()
            model.updateCounts()
            model.updateUnsyncedHint()
        }
    }
}
