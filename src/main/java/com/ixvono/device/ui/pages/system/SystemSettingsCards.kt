/*
 * Supplies the building blocks of the system settings page: a top bar, an AI service picker,
 * volume and noise settings, legal links, and a collapsible log viewer. A save function also lives
 * here. The cards read and write MutableState objects owned by the caller, so choices persist only
 * while the caller holds them. saveSettings hands those same state objects to SystemSettingsSaver
 * to store them.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvono.device.IxvonoApp
import com.ixvono.device.service.AiService
import com.ixvono.device.service.AppLogger

/**
 * A TopAppBar whose title is plain text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String) {
    TopAppBar(title = { Text(title) })
}

/** AI 服务选择：选项为 [AiService.Type]，保存为小写名称 */
@Composable
fun ColumnScope.AiServiceCard(aiService: MutableState<String>) {
    Column(Modifier.padding(14.dp)) {
        Text("AI 服务", color = Color.Gray, fontSize = 13.sp)
        AiService.Type.entries.forEach { type ->
            val key = type.name.lowercase()
            // The row and the radio button both set the key, so tapping either selects the same
            // option.
            Row(
                Modifier.fillMaxWidth().selectable(selected = aiService.value == key, onClick = { aiService.value = key }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = aiService.value == key, onClick = { aiService.value = key })
                Text(key, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Delegates to VolumeAndNoiseSettings with the caller's state objects unchanged.
 */
@Composable
fun ColumnScope.VolumeCard(volumeGain: MutableFloatState, noiseReduction: MutableState<Boolean>) =
    VolumeAndNoiseSettings(volumeGain, noiseReduction)

/**
 * LegalLinksContent is created on each composition, and its Content is composed within that
 * object's scope.
 */
@Composable
fun ColumnScope.LegalLinksCard(onNavigate: (String) -> Unit) =
    with(LegalLinksContent(onNavigate)) { Content() }

/** 运行日志：展开后显示 [AppLogger] 日志文件的内容 */
@Composable
fun ColumnScope.LogCard(showLog: MutableState<Boolean>) {
    Column(Modifier.padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("运行日志", color = Color.DarkGray, fontSize = 15.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { showLog.value = !showLog.value }) { Text(if (showLog.value) "收起日志" else "查看日志") }
        }
        if (showLog.value) {
            // Only the last 4000 characters of the log are shown. The file is read during
            // composition, so it is read again on every recomposition while the log is open.
            Text(AppLogger.readLog().takeLast(4000), color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * Builds a SystemSettingsSaver from the app and the three states and invokes it directly; as a
 * suspend function it must be called from a coroutine.
 */
suspend fun saveSettings(
    app: IxvonoApp,
    aiService: MutableState<String>,
    volumeGain: MutableFloatState,
    noiseReduction: MutableState<Boolean>,
) = SystemSettingsSaver(app, aiService, volumeGain, noiseReduction)()
