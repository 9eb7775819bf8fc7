package com.ixvono.device.protocol.esp32

import kotlinx.serialization.json.JsonObject

/**
 * ESP32 → App 应答。
 */
sealed class Esp32Response {

    /**
     * ESP32 唤醒后上报的 HTTP 服务地址。
     *
     * @property ip HTTP 服务 IP
     * @property port HTTP 端口
     * @property mode wake 模式，可为空
     */
    data class WakeActive(
        val ip: String,
        val port: Int,
        val mode: String?,
    ) : Esp32Response()

    /** 音频就绪应答：`{name, ip}`。 */
    data class AudioReady(val name: String, val ip: String) : Esp32Response()

    /** 音频流状态应答。 */
    data class AudioStream(val state: String) : Esp32Response()

    /** 同步应答。 */
    data class Sync(val state: String) : Esp32Response()

    /** 时间同步应答。 */
    data class TimeSync(val state: String) : Esp32Response()

    /**
     * ESP32 上报的 IP 地址。
     *
     * @property ip ESP32 IP 地址
     */
    data class Ip(val ip: String) : Esp32Response()

    /**
     * 音频数据子帧。
     */
    data class Audio(val index: Int, val data: String) : Esp32Response()

    // ── ESP32 → App 文件回传 ──────────────────────────────
    data class FileList(val name: String, val size: Long) : Esp32Response()
    /**
     * Closes a file listing; count is reported by the device, so callers can compare it with the
     * number of FileList entries received.
     */
    data class FileListEnd(val count: Int) : Esp32Response()
    /**
     * Header for a file transfer: size is in bytes as Long so files over 2 GB fit, total is the
     * number of data frames to expect.
     */
    data class FileInfo(val name: String, val size: Long, val total: Int) : Esp32Response()
    /**
     * name, size and total are null on frames that carry no header fields; index orders the frames
     * within one file.
     */
    data class FileData(
        val index: Int,
        val data: String,
        val name: String?,
        val size: Long?,
        val total: Int?,
    ) : Esp32Response()
    /**
     * Carries no fields, so all end markers compare equal and the receiver must track which file
     * is ending.
     */
    data object FileEnd : Esp32Response()

    // ── 命令应答 ─────────────────────────────────────
    data object CmdOk : Esp32Response()
    /**
     * message is the device's error text, never null.
     */
    data class CmdError(val message: String) : Esp32Response()

    /** `sync_status` 应答。 */
    data class SyncStatus(val total: Int, val newest: Long) : Esp32Response()

    /** `set_http_key` 应答。 */
    data class SetHttpKeyAck(val ok: Boolean) : Esp32Response()

    /** 固件状态应答。 */
    data class FirmwareState(val firmwareState: String) : Esp32Response()

    /** AP 就绪推送。 */
    data class ApReady(val ok: Boolean, val ssid: String, val pwd: String, val ip: String, val port: Int, val open: Boolean, val msg: String) : Esp32Response()

    /** ESP32 端运动事件，原始 JSON 见 [raw]。 */
    data class Motion(val raw: JsonObject) : Esp32Response()

    /** WiFi 统计应答，原始 JSON 见 [raw]。 */
    data class WifiStats(val raw: JsonObject) : Esp32Response()

    /**
     * 未匹配任何已知分支 — 调用方自己按 raw 字段判断。
     * @property type 原始 `type` 字段值
     * @property raw 整包 JSON
     */
    data class Unknown(val type: String, val raw: JsonObject) : Esp32Response()
}
