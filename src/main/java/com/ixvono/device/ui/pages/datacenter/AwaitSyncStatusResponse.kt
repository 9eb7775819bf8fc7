package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.flow.first

/**
 * Suspends until the next SyncStatus response arrives; earlier responses are not replayed here.
 */
private suspend fun DataCenterViewModel.awaitSyncStatusResponse(): Esp32Response =
    appCtx.esp32Ble.responses.first { response ->
        response is Esp32Response.SyncStatus
    }
