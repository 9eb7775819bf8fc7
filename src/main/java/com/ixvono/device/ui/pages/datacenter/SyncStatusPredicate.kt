/*
 * Predicate that matches only ESP32 responses of the SyncStatus type.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.protocol.esp32.Esp32Response

private class SyncStatusPredicate : suspend (Esp32Response) -> Boolean {
    override suspend fun invoke(it: Esp32Response) =
        it is Esp32Response.SyncStatus
}
