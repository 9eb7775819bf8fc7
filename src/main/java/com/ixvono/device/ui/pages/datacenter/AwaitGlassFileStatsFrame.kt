/*
 * Suspends until the glass manager's frame flow emits a frame with command 0x42 and at least two
 * payload bytes, returning it.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import kotlinx.coroutines.flow.first

private suspend fun awaitGlassFileStatsFrame(gb: GlassBleManager): Ac55ParsedFrame =
    gb.frames.first(::isGlassFileStatsFrame)
