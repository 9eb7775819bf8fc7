package com.ixvono.device.ui.pages.datacenter

import androidx.compose.runtime.Composer

/**
 * Captures the arguments for one invokeDataCenterFileRow call so Compose can rerun it with the same
 * values on recomposition.
 */
class DataCenterFileRowContent(private val transcribed: Boolean, private val name: String, private val size: Long, private val ts: Long, private val duration: Int) : Function2<Composer, Int, Unit> {
    /**
     * composer and changed are passed straight through to the row.
     */
    override fun invoke(composer: Composer, changed: Int) {
        invokeDataCenterFileRow(transcribed, name, size, ts, duration, composer, changed)
    }
}
