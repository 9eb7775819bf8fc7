package com.ixvono.device.protocol.glass

import java.util.Calendar
import java.util.TimeZone

/** Prebuilt GET_CUSTOMER request frame. */
val getCustomerFrame: ByteArray = byteArrayOf(
    0xAB.toByte(), 0x55, 0x00, 0x02, 0x64, 0x64,
)

/** Read device power. */
fun buildGetDevicePower(): ByteArray = Ac55Frame.buildCmd(Ac55Command.BATTERY.cmd, Ac55Param.BATTERY)

/** Request the device status. */
fun buildAppGetDeviceStatus(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.APP_GET_DEVICE_STATUS.cmd, Ac55Param.DEVICE_STATUS)

/** 获取产品支持的功能列表 — capability probe. */
fun buildGetSupportFunction(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.GET_SUPPORT_FUNCTION.cmd, 0x00)

/** Action / file count query. */
fun buildActionSync(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.FILE_COUNT.cmd, 0x00)

/** 拍照 — style 0=default. */
fun buildTakePhoto(style: Int = 0x00): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.PHOTO.cmd, style)

/** 获取wifi - AP SSID. */
fun buildGetWifiInfoAp(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.GET_WIFI_INFO.cmd, Ac55Param.WIFI_INFO_AP)

/** 获取wifi - P2P SSID. */
fun buildGetWifiInfoP2p(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.GET_WIFI_INFO.cmd, Ac55Param.WIFI_INFO_P2P)

/** AP wifi OTA 升级（开启）. */
fun buildApWifiOta(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, Ac55Param.WIFI_OTA_AP)

/** AP wifi OTA 升级（关闭）. */
fun buildApWifiOtaOff(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, 0x00)

/** P2P wifi OTA 升级（开启）. */
fun buildP2pWifiOta(): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.WIFI_OTA.cmd, Ac55Param.WIFI_OTA_P2P)

/** LED brightness, clamped to 0-100. */
fun buildSetLedBrightness(level: Int): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.LED_BRIGHTNESS.cmd, level.coerceIn(0, 100))

/** Microphone on/off. */
fun buildSetMicrophone(on: Boolean): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.MICROPHONE.cmd, if (on) 0x01 else 0x00)

/** 佩戴检测. */
fun buildSetWearDetect(on: Boolean): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.WEAR_DETECT.cmd, if (on) 0x01 else 0x00)

/** Record duration, clamped to 5-300 seconds. */
fun buildSetRecordDuration(seconds: Int): ByteArray =
    Ac55Frame.buildCmd(Ac55Command.RECORD_DURATION.cmd, seconds.coerceIn(5, 300))

/** 当前时间 — 7-byte timestamp (year hi/lo, month, day, hour, minute, second). */
fun buildSetTime(epochSecond: Long, tz: TimeZone = TimeZone.getDefault()): ByteArray {
    // Epoch seconds are scaled to milliseconds; fields are then read in the given zone, not UTC.
    val cal = Calendar.getInstance(tz).apply { timeInMillis = epochSecond * 1000 }
    val year = cal.get(Calendar.YEAR)
    // The year is split big-endian, for example 2024 = 0x07E8 gives 0x07 then 0xE8.
    val datetime = byteArrayOf(
        (year shr 8).toByte(), (year and 0xFF).toByte(),
        (cal.get(Calendar.MONTH) + 1).toByte(),
        cal.get(Calendar.DAY_OF_MONTH).toByte(),
        cal.get(Calendar.HOUR_OF_DAY).toByte(),
        cal.get(Calendar.MINUTE).toByte(),
        cal.get(Calendar.SECOND).toByte(),
    )
    // 1 + 7 + 1 = 9, which fits in the low length byte, so the high byte is written as zero.
    val dataLen = 1 + datetime.size + 1 // CMD + 7-byte payload + checksum
    val frame = ByteArray(Ac55Frame.HEADER_LEN + dataLen)
    frame[0] = Ac55Frame.SOP1_SEND
    frame[1] = Ac55Frame.SOP2
    frame[2] = 0x00
    frame[3] = dataLen.toByte()
    frame[4] = Ac55Command.SET_TIME.cmd.toByte()
    // The payload starts right after the CMD byte at index 5 and ends before the checksum.
    System.arraycopy(datetime, 0, frame, Ac55Frame.HEADER_LEN + 1, datetime.size)
    frame[frame.size - 1] = Ac55Frame.checksum(Ac55Command.SET_TIME.cmd, datetime).toByte()
    return frame
}

/**
 * 电池信息
 */
data class BatteryInfo(val percent: Int, val charging: Boolean)

/** Device power / charge status decode. */
fun decodeBattery(payload: ByteArray): BatteryInfo {
    /**
     * Fewer than two digit bytes gives percent -1 as an "unknown" marker.
     */
    if (payload.size < 2) return BatteryInfo(-1, false)
    // byte0=十位 byte1=个位 byte2=充电
    val percent = (payload[0].toInt() and 0x0F) * 10 + (payload[1].toInt() and 0x0F)
    /**
     * A missing third byte means not charging, and only the exact value 1 means charging.
     */
    val charging = payload.size >= 3 && payload[2].toInt() == 1
    return BatteryInfo(percent, charging)
}

/** 获取wifi - SSID decode (UTF-8, whitespace and quotes trimmed). */
fun decodeWifiSsid(payload: ByteArray): String? {
    if (payload.isEmpty()) return null
    // A payload made only of whitespace or quotes decodes to null, not to an empty string.
    return String(payload, Charsets.UTF_8).trim().trim('"').ifEmpty { null }
}

/** File count. */
fun decodeFileCount(payload: ByteArray): Int =
    if (payload.isEmpty()) 0 else payload[0].toInt() and 0xFF
