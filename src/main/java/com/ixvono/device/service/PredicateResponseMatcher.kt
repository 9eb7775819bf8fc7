/*
 * Wraps a plain response predicate as a suspend callable that is applied to each Esp32 response.
 */
package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response

internal class PredicateResponseMatcher(
    private val predicate: (Esp32Response) -> Boolean,
) {
    suspend operator fun invoke(response: Esp32Response): Boolean = predicate(response)
}
