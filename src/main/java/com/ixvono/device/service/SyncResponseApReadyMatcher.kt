/*
 * Accepts only ApReady responses whose ok flag is true, and rejects failed ApReady responses too.
 */
package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response

internal class SyncResponseApReadyMatcher {
    suspend operator fun invoke(response: Esp32Response): Boolean = response is Esp32Response.ApReady && response.ok
}
