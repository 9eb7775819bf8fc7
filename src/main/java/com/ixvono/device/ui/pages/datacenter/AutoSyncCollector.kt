/*
 * Triggers a sync three seconds after a true emission, unless the model's flag is already set or
 * shouldAutoSync refuses.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class AutoSyncCollector(private val model: DataCenterViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(both: Boolean) {
        if (!both) return
        if (model.autoSyncTriggered) return
        if (!model.shouldAutoSync()) return
        // Set before the delay so true values arriving during the wait return early.
        model.autoSyncTriggered = true
        delay(3000)
        AppLogger.i("DataCenter", "每日自动同步触发")
        model.triggerSync()
    }
}
