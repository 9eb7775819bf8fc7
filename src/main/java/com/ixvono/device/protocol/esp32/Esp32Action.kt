/*
 * Maps each ESP32 command to the exact action string sent in the JSON command channel, and
 * supports the reverse lookup for strings received from the device.
 */
package com.ixvono.device.protocol.esp32

/**
 * ESP32 BLE 配网/控制命令 action（11 项核心 + 5 项扩展）。
 *
 * 命令通道为 JSON `{type:"cmd", action:"<name>", param:..., ...}`。
 */
enum class Esp32Action(val action: String) {
    // === 核心 11 项 ===
    LIST_FILES("list_files"),
    GET_FILE("get_file"),
    DELETE("delete"),
    DELETE_ALL("delete_all"),
    GET_MOTION("get_motion"),
    START_REC("start_rec"),
    STOP_REC("stop_rec"),
    CONVERSATION_END("conversation_end"),
    SYNC_AP("sync_ap"),
    SYNC_STATUS("sync_status"),
    TIME_SYNC("time_sync"),

    // === 扩展 ===
    SET_HTTP_KEY("set_http_key"),
    SYNC_DONE("sync_done"),
    WIFI_STATS("wifi_stats"),
    START_MEETING("start_meeting"),
    STOP_MEETING("stop_meeting"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match over all entries: "start_rec" gives START_REC, while
         * "START_REC", unknown strings or null give null.
         */
        fun fromAction(action: String?): Esp32Action? =
            entries.firstOrNull { it.action == action }
    }
}
