/*
 * Draws a padded column with a warning header row, a gray explanatory note and an outlined retry
 * button. The constructor takes a coroutine scope, the connection flag, the app and four shared
 * MutableState holders, and the invoke operator lets an instance be called like a composable
 * function. Pressing the button launches fetchOnce in that scope with those same holders, so any
 * writes it makes reach other readers of that state.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixvono.device.IxvonoApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Card body shown when the device firmware does not support power diagnostics; offers a retry.
class UnsupportedFirmwareCardContent(
    private val scope: CoroutineScope,
    private val connected: Boolean,
    private val app: IxvonoApp,
    private val latestRaw: MutableState<JsonObject?>,
    private val unsupported: MutableState<Boolean>,
    private val samples: MutableState<List<DutySample>>,
    private val polling: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the title text beside the icon already
                // carries the message.
                Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(20.dp), tint = Orange)
                Spacer(modifier = Modifier.width(8.dp)); Text(text = "固件不支持功耗诊断", color = Color(0xFFB45309), fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "当前设备固件为旧版本，未实现 wifi_stats 命令。请烧录 esp32_s3lc_lw.ino 低功耗固件后再试。", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            Spacer(modifier = Modifier.height(12.dp))
            // connected is a constructor val, so a retry passes the value captured when this
            // instance was built. Launching in scope lets the click handler return at once while
            // fetchOnce runs as a coroutine.
            OutlinedButton(onClick = { scope.launch { fetchOnce(connected, app, latestRaw, unsupported, samples, polling) } }) { Text("重试连接") }
        }
    }
}
