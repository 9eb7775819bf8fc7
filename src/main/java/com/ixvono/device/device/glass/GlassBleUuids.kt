/*
 * Builds the glasses GATT UUIDs by placing 16-bit short values into the Bluetooth base UUID.
 */
package com.ixvono.device.device.glass

import java.util.UUID

/** 眼镜 BLE GATT UUID。 */
object GlassBleUuids {
    private fun shortUuid(short: Int): UUID =
        UUID.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(short))

    val SERVICE: UUID = shortUuid(0xAA12)
    val RX: UUID = shortUuid(0xAA13)
    val TX: UUID = shortUuid(0xAA14)
    val RAW: UUID = shortUuid(0xAA15)
}
