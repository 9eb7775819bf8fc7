/*
 * Treats COMPLETE and ERROR as terminal, so the glass await ends on failure as well as on success.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.GlassSyncOrchestrator

internal fun isGlassSyncFinished(state: GlassSyncOrchestrator.SyncState): Boolean =
    state.phase == GlassSyncOrchestrator.Phase.COMPLETE ||
        state.phase == GlassSyncOrchestrator.Phase.ERROR
