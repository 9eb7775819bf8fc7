/*
 * Wraps PrefsManager in suspend getters and setters for device settings, reading flow-backed
 * values as their current first emission. Empty stored strings read back as null, and null is
 * written as an empty string.
 */
package com.ixvono.device.repository

import com.ixvono.device.data.prefs.PrefsManager
import kotlinx.coroutines.flow.first

/**
 * 持久化：AES 密钥、设备 IP、唤醒词列表、远端 AI、音量/降噪。
 */
class DeviceRepository(private val prefs: PrefsManager) {

    // ===== AES 密钥 / IP =====
    suspend fun getHttpAesKey(): String? = prefs.getHttpAesKey().takeIf { it.isNotEmpty() }
    suspend fun setHttpAesKey(key: String?) = prefs.setHttpAesKey(key.orEmpty())

    /**
     * first() suspends until the flow emits once, then returns only that snapshot, not later
     * changes.
     */
    suspend fun getDeviceLastIp(): String? =
        prefs.deviceLastIp.first().takeIf { it.isNotEmpty() }
    suspend fun setDeviceLastIp(ip: String?) = prefs.setDeviceLastIp(ip.orEmpty())

    // ===== 远端 AI 配置 =====
    suspend fun getAiService(): String = prefs.aiService.first()
    suspend fun setAiService(service: String) = prefs.setAiService(service)

    suspend fun getQwenApiKey(): String? = prefs.getQwenApiKey().takeIf { it.isNotEmpty() }
    suspend fun setQwenApiKey(key: String?) = prefs.setQwenApiKey(key.orEmpty())

    // ===== 唤醒词 =====
    suspend fun getWakeWords(): Set<String> = prefs.wakeWords.first()
    suspend fun setWakeWords(words: Set<String>) = prefs.setWakeWords(words)

    // ===== 音频参数 =====
    suspend fun getVolumeGain(): Float = prefs.volumeGain.first().let { if (it <= 0f) 1.0f else it }
    /**
     * The gain is saved as given; getVolumeGain reads any stored value at or below 0 as 1.0, so
     * -0.5 reads as 1.0.
     */
    suspend fun setVolumeGain(gain: Float) = prefs.setVolumeGain(gain)

    suspend fun getNoiseReduction(): Boolean = prefs.noiseReduction.first()
    suspend fun setNoiseReduction(enabled: Boolean) = prefs.setNoiseReduction(enabled)
}
