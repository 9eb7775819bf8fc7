/*
 * Fixed GATT service UUID and two characteristic UUIDs for the ESP32 link; they share one base and
 * differ only in the first group.
 */
package com.ixvono.device.device.ble

import java.util.UUID

/** ESP32 配网/控制 BLE（NUS 移植默认 UUID） */
object Esp32BleUuids {
    val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    val TX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    val RX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
}
