/*
 * Suspends until the glass sync orchestrator's state reaches COMPLETE or ERROR, then returns that
 * state.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.GlassSyncOrchestrator
import kotlinx.coroutines.flow.first

private suspend fun DataCenterViewModel.awaitGlassSyncFinished(): GlassSyncOrchestrator.SyncState =
    appCtx.glassSyncOrchestrator.state.first(::isGlassSyncFinished)
