/*
 * Writes three settings from Compose state to the device repository, one after another, each time
 * the instance is invoked as a function.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ixvono.device.IxvonoApp

/**
 * 依次保存 AI 服务、音量增益和降噪设置
 */
internal class SystemSettingsSaver(
    private val app: IxvonoApp,
    private val aiService: MutableState<String>,
    private val volumeGain: MutableFloatState,
    private val noiseReduction: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Values are read when each line runs, and if one call throws, the later settings are not
        // written.
        app.deviceRepo.setAiService(aiService.value)
        app.deviceRepo.setVolumeGain(volumeGain.floatValue)
        app.deviceRepo.setNoiseReduction(noiseReduction.value)
    }
}
