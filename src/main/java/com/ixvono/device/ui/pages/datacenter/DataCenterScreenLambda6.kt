package com.ixvono.device.ui.pages.datacenter

import androidx.compose.runtime.Composer

/**
 * Captures the arguments for one dataCenterScreenLambda call so Compose can rerun it with the same
 * values on recomposition.
 */
class DataCenterScreenLambda6(private val flag: Boolean, private val label: String, private val first: Long, private val second: Long, private val index: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        dataCenterScreenLambda(flag, label, first, second, index, p1, p2)
    }
}
