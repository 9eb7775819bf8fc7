package com.ixvono.device.protocol.glass

/** AC55 command ids. */
enum class Ac55Command(val cmd: Int) {
    LED_BRIGHTNESS(0x01),
    RECORD_DURATION(0x02),
    MICROPHONE(0x03),
    WEAR_DETECT(0x04),
    VOICE_COMMAND(0x06),
    BATTERY(0x17),                  // device power
    PHOTO(0x22),                    // take photo
    WIFI_INFO(0x25),
    BLE_PHOTO_REQ(0x36),            // BLE thumbnail request
    BLE_PHOTO_DATA(0x37),           // thumbnail data
    GET_WIFI_INFO(0x39),
    BLE_PHOTO_END(0x40),
    STATUS(0x42),                   // device status
    FILE_COUNT(0x45),               // action + file sync
    APP_GET_DEVICE_STATUS(0x48),
    SET_TIME(0x59),
    WIFI_OTA(0x63),
    GET_CUSTOMER(0x64),
    GET_SUPPORT_FUNCTION(0x95);

    companion object {
        /**
         * Returns null for an id not listed here, so unrecognised frames can be skipped by the
         * caller.
         */
        fun from(cmd: Int): Ac55Command? = entries.firstOrNull { it.cmd == cmd }
    }
}
