package com.ixvono.device.protocol.glass

/** Common AC55 Param values. */
object Ac55Param {
    // 电量查看
    const val BATTERY = 0x32
    // WIFI OTA 升级
    const val WIFI_OTA_AP = 0x30
    /**
     * This shares 0x31 with DEVICE_CAPACITY; the meaning depends on the command it is sent with.
     */
    const val WIFI_OTA_P2P = 0x31
    // 设备能力说明书
    const val DEVICE_CAPACITY = 0x31
    // 恢复出厂设置
    const val RESET_FACTORY = 0x30
    const val DEVICE_STATUS = 0x44
    const val WIFI_INFO_AP = 0x25
    /**
     * The P2P selector for GET_WIFI_INFO, paired with WIFI_INFO_AP.
     */
    const val WIFI_INFO_P2P = 0x45
    const val RECORD = 0x36
    const val THUMBNAIL_COUNT = 0x51
}
