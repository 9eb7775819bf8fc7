/*
 * Accepts a frame only when its command, masked with 0xFF to read as unsigned, equals 0x42 and its
 * payload holds two or more bytes.
 */
package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.protocol.glass.Ac55ParsedFrame

internal fun isGlassFileStatsFrame(f: Ac55ParsedFrame): Boolean =
    (f.cmd.toInt() and 0xFF) == 0x42 && f.payload.size >= 2
