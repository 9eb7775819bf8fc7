/*
 * Shows WiFi usage statistics that the ESP32 reports over BLE, and turns them into a power
 * diagnosis. The screen keeps five pieces of remembered Compose state: the last raw stats frame, a
 * rolling list of duty samples, a polling flag, an unsupported flag and the poll job. fetchOnce
 * writes the stats, the samples and the unsupported flag, and it also clears polling when a fetch
 * fails. On each recomposition the screen reads numeric fields from the frame with num, derives
 * minutes, kilobytes and seconds, and picks a diagnosis text by duty thresholds. It then shows a
 * not-connected card or an upgrade card in place of the stat grid, duty chart and buttons when
 * either case applies.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Page background colour. The other colours are internal, so they are visible across the module;
 * this page uses them for values, the open-session highlight, the chart and the legend.
 */
private val BgGray = Color(0xFFF2F4F7)
internal val BrandPrimary = Color(0xFF0D4A5A)
internal val Orange = Color(0xFFF59E0B)
internal val Green = Color(0xFF10B981)
internal val Red = Color(0xFFEF4444)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PowerDiagnosticsScreen() {
    // This cast assumes the application class is IxvonoApp; any other class throws here.
    val app = LocalContext.current.applicationContext as IxvonoApp
    // collectAsState recomposes the screen on each BLE state change, so connected and the cards
    // that depend on it follow the link.
    val state by app.esp32Ble.state.collectAsState()
    val connected = state == BleManager.State.CONNECTED

    // These holders survive recomposition but not leaving the screen. They are passed by reference
    // into fetchOnce, which writes them from a coroutine.
    val latestRaw = remember { mutableStateOf<JsonObject?>(null) }
    val samples = remember { mutableStateOf<List<DutySample>>(emptyList()) }
    val polling = remember { mutableStateOf(false) }
    val unsupported = remember { mutableStateOf(false) }
    // Holds the polling loop's Job, so the poll button can tell whether a loop is still running
    // before it launches another.
    val pollJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Every field reads as 0 while m is null or the key is missing, so the stat cards show zeros
    // until the first frame arrives.
    val m = latestRaw.value
    val sessions = num(m, "sessions").toInt()
    val bytes = num(m, "bytes")
    val dutyPct = num(m, "duty_pct")
    val totalMs = num(m, "total_ms")
    val curMs = num(m, "cur_ms")
    val lastMs = num(m, "last_ms")
    val perMin = num(m, "per_min")
    val uptimeMin = num(m, "uptime_min").toInt()

    // Time on WiFi adds the closed sessions' total to the open session's elapsed time. For
    // example, total_ms 90000 and cur_ms 30000 give 120000 ms, shown as 2.0 min.
    val onWifiMs = totalMs + curMs
    val onWifiMin = onWifiMs / 60000.0
    // KB uses 1024 as the divisor, so 51200 bytes is 50 KB. The seconds values are truncated by
    // toInt, so 2999 ms shows as 2s.
    val kb = bytes / 1024.0
    val lastSec = (lastMs / 1000.0).toInt()
    val curSec = (curMs / 1000.0).toInt()

    // Branches are checked in order: no frame yet, no session since boot, duty under 2, duty from
    // 2 to 15 inclusive, and anything higher. So duty 15.0 gets the middle text and 15.1 gets the
    // last.
    val diagnosis = when {
        m == null -> "等待数据..."
        sessions == 0 -> "本次开机尚未开启过 WiFi。当前耗电几乎全部来自 WakeNet 语音唤醒的持续监听（约 30-45mA），这是该类设备的耗电基底，固件层面无法进一步压缩。"
        dutyPct < 2 -> "WiFi 占空比低于 2%，不是耗电主因。耗电基底仍是 WakeNet 持续唤醒检测（~30-45mA）。若仍觉得掉电快，属正常现象；要大幅省电需改用硬件 VAD 唤醒方案。"
        dutyPct <= 15 -> "WiFi 占空比在 2%~15%，对耗电有一定贡献。建议减少 APP 前台自动同步频次、或离开 APP 时彻底断开蓝牙以减少同步触发。"
        else -> "WiFi 占空比偏高（>15%），是当前耗电主因之一。强烈建议：①降低自动同步频次 ②仅在需要转写时手动同步 ③检查是否有大量录音频繁触发同步。"
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("耗电诊断") }) },
    ) { p ->
        Column(
            Modifier
                .padding(p)
                .fillMaxSize()
                .background(BgGray)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // When BLE is not connected only this card is drawn. return@Scaffold leaves the
            // content lambda, so nothing below it is composed.
            if (!connected) {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    Text(
                        "设备未连接，请先在首页配网并连接",
                        modifier = Modifier.padding(24.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                return@Scaffold
            }
            // After a failed fetch the page shows an upgrade notice and a general explanation
            // instead of the stats. A successful retry clears unsupported and brings the stats
            // back.
            if (unsupported.value) {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    Column(Modifier.padding(4.dp)) {
                        Text(
                            "⚠️ 固件需升级，请断电重启重新连接",
                            modifier = Modifier.padding(16.dp),
                            color = Color(0xFFEF4444),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Divider(Modifier.padding(horizontal = 16.dp), color = Color.LightGray.copy(alpha = 0.4f))
                        Text(
                            "耗电主因：WakeNet 语音唤醒的持续监听（~30-45mA）\n" +
                            "WiFi 占空比通常只有 3%~10%，对总功耗影响不大。\n" +
                            "若需彻底省电，需改用硬件 VAD 唤醒方案。",
                            modifier = Modifier.padding(16.dp),
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retries with the connected value captured at this composition; fetchOnce
                        // returns at once if that value was false.
                        Button(
                            onClick = {
                                scope.launch { fetchOnce(connected, app, latestRaw, unsupported, samples, polling) }
                            },
                            modifier = Modifier.padding(horizontal = 16.dp),
                        ) { Text("重新获取") }
                    }
                }
                return@Scaffold
            }

            // 统计读数：占空比、会话数、累计联网、频率、流量、会话时长
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                // Two rows of three cells share the width equally through weight(1f); meta rows
                // for the open session and uptime follow.
                Column(Modifier.padding(16.dp)) {
                    Row(Modifier.fillMaxWidth()) {
                        // String.format uses the default locale, so the decimal separator can
                        // differ with the device's language setting.
                        StatCell("占空比", "${"%.1f".format(dutyPct)}%", BrandPrimary, Modifier.weight(1f))
                        StatCell("会话数", "$sessions", BrandPrimary, Modifier.weight(1f))
                        StatCell("累计联网", "${"%.1f".format(onWifiMin)} min", BrandPrimary, Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth()) {
                        StatCell("频率", "${"%.1f".format(perMin)}/min", BrandPrimary, Modifier.weight(1f))
                        StatCell("累计流量", "${"%.0f".format(kb)} KB", BrandPrimary, Modifier.weight(1f))
                        StatCell("上次会话", "${lastSec}s", BrandPrimary, Modifier.weight(1f))
                    }
                    // A positive cur_ms means a WiFi session is open. Passing Green here also
                    // turns the label green, because MetaRow compares valueColor with Green.
                    MetaRow(
                        "当前会话",
                        if (curMs > 0) "${curSec}s" else "未联网",
                        if (curMs > 0) Green else Color.DarkGray,
                    )
                    MetaRow("启动后", "${uptimeMin} 分钟")
                }
            }

            Spacer(Modifier.height(16.dp))

            // 历史曲线（折线图，最近 24 个采样点）
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("历史占空比", color = Color.DarkGray, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // The count is samples.value.size, which fetchOnce caps at 24.
                        Text("（最近${samples.value.size}个采样）", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    // A line needs at least two points, so this placeholder stays until the second
                    // successful fetch.
                    if (samples.value.size < 2) {
                        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                            Text(
                                "采集中... 需要至少 2 个采样点才能画曲线（点\"开启轮询\"加速采集）",
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // Canvas 折线图：x=时间序号（0..n-1），y=占空比 %
                        val data = samples.value
                        Canvas(Modifier.fillMaxWidth().height(100.dp)) {
                            val n = data.size
                            val w = size.width; val h = size.height
                            // The scale sits 10% above the highest sample and never below 10, so a
                            // low trace still has headroom. For example, a peak of 20 gives maxY
                            // 22, while a peak of 4 gives 10.
                            val maxY = (data.maxOf { it.duty } * 1.1).coerceAtLeast(10.0).toFloat()
                            // Points are spread evenly across the full width; 24 samples on a 480
                            // px canvas give a step of 480/23 ≈ 20.9 px. The coercion keeps the
                            // divisor at 1 or more.
                            val stepX = w / (n - 1).coerceAtLeast(1)
                            // 网格线: at 0, 25, 50, 75 and 100 percent of the scale, so they stay
                            // inside the canvas whatever maxY is.
                            listOf(0f, 25f, 50f, 75f, 100f).forEach { g ->
                                val yv = h - (g / 100f) * h
                                drawLine(Color(0xFFE5E7EB), Offset(0f, yv), Offset(w, yv), strokeWidth = 1f)
                            }
                            // 折线
                            val path = androidx.compose.ui.graphics.Path()
                            data.forEachIndexed { i, s ->
                                val x = i * stepX
                                // Duty maps so that 0 sits on the bottom edge and maxY on the top.
                                // For example, duty 11 with maxY 22 on a 100 px canvas lands at y
                                // 50.
                                val y = (h - (s.duty / maxY) * h).toFloat()
                                // The first point starts the path, and each later point extends it
                                // with a straight segment.
                                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                            }
                            drawPath(path, BrandPrimary, style = Stroke(width = 2.5f, cap = StrokeCap.Round))
                            // 面积填充
                            val fillPath = androidx.compose.ui.graphics.Path().apply {
                                // The fill copies the line path and closes it down the right edge
                                // and back along the bottom, so the shading sits under the trace.
                                addPath(path)
                                lineTo(w, h); lineTo(0f, h); close()
                            }
                            // The gradient fades from 12% opacity at the top to 2% at the bottom
                            // of the canvas.
                            val grad = Brush.verticalGradient(listOf(
                                BrandPrimary.copy(alpha = 0.12f),
                                BrandPrimary.copy(alpha = 0.02f),
                            ))
                            drawPath(fillPath, grad)
                            // 最新采样点
                            val last = data[n - 1]
                            // Uses the same x and y mapping as the loop, so the dot sits on the
                            // last vertex at the right edge.
                            val lx = (n - 1) * stepX
                            val ly = (h - (last.duty / maxY) * h).toFloat()
                            // dp.toPx uses the canvas density, so the dot keeps a 4 dp radius on
                            // any screen.
                            drawCircle(BrandPrimary, radius = 4.dp.toPx(), center = Offset(lx, ly))
                        }
                        Spacer(Modifier.height(4.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            LegendDot("耗电影响小", Green)
                            LegendDot("耗电影响大", Orange)
                            LegendDot("耗电明显", Red)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // 诊断文字
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Text(diagnosis, modifier = Modifier.padding(16.dp), color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))

            // Runs a single fetch in the screen's coroutine scope. Leaving the screen cancels that
            // scope, together with any wait still in progress.
            Button(
                onClick = {
                    scope.launch { fetchOnce(connected, app, latestRaw, unsupported, samples, polling) }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
            ) { Text("获取统计数据") }

            Spacer(Modifier.height(8.dp))

            OutlinedButton(
                onClick = {
                    if (polling.value) {
                        // Only clears the flag; the running loop sees it at its next condition
                        // check.
                        polling.value = false
                    } else {
                        polling.value = true
                        // A loop still finishing its last delay after a stop sees the flag again
                        // and goes on, so no second loop is launched beside it.
                        if (pollJob.value?.isActive != true) pollJob.value = scope.launch {
                            // The loop reads the live BLE state, so a disconnect ends it. Clearing
                            // polling stops it only after the current fetch (up to 5 s) and the 3
                            // s delay have finished.
                            while (polling.value && app.esp32Ble.state.value == BleManager.State.CONNECTED) {
                                // Passes the connected value captured when the button was pressed,
                                // so the stop condition relies on the live state check in the
                                // while.
                                fetchOnce(connected, app, latestRaw, unsupported, samples, polling)
                                delay(3000)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
            ) {
                // The label follows polling.value, so it also switches back when fetchOnce clears
                // the flag after an error.
                Text(if (polling.value) "停止轮询" else "开启轮询 (3s)")
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 安全读取 JsonObject 中数字字段（缺失/类型不对返回 0）。 */
private fun num(o: JsonObject?, key: String): Double {
    // A null object or a missing key gives 0.0.
    val v = o?.get(key) ?: return 0.0
    // Objects and arrays are not primitives, so they give 0.0. A primitive gives its number only
    // if its content parses as a double; JSON null and non-numeric strings give 0.0.
    val p = v as? JsonPrimitive ?: return 0.0
    return p.doubleOrNull ?: 0.0
}

/** 发送 WIFI_STATS 并等待响应；出错时标记为不支持并停止轮询。 */
internal suspend fun fetchOnce(
    connected: Boolean,
    app: IxvonoApp,
    latestRaw: MutableState<JsonObject?>,
    unsupported: MutableState<Boolean>,
    samples: MutableState<List<DutySample>>,
    polling: MutableState<Boolean>,
) {
    // The flag is the caller's snapshot, so a call made with false does nothing and leaves every
    // state untouched.
    if (!connected) return
    try {
        // If sending throws, the catch below treats it the same way as an error frame.
        app.esp32Ble.sendCommand(Esp32Action.WIFI_STATS)
        // 最多等待 5s 的 WIFI_STATS 响应
        val r = withTimeoutOrNull(5000) {
            // This waits for the first WifiStats or error frame that arrives after the command.
            // Other response types on the stream are skipped; an error frame (old firmware) is
            // thrown to the catch below.
            app.esp32Ble.responses.first { it is Esp32Response.WifiStats || it is Esp32Response.CmdError }
                .also { if (it is Esp32Response.CmdError) throw IllegalStateException(it.message) }
        } as? Esp32Response.WifiStats
        // A timeout gives null, which leaves all state as it was and does not stop polling; only a
        // thrown exception does that.
        if (r != null) {
            latestRaw.value = r.raw
            unsupported.value = false
            // Reads duty_pct the same way num does, defaulting to 0 when the field is missing or
            // not numeric.
            val duty = (r.raw["duty_pct"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
            // Appending and then calling takeLast(24) keeps a sliding window, so the 25th sample
            // drops the oldest one.
            samples.value = (samples.value + DutySample(duty)).takeLast(24)
        }
    } catch (_: Exception) {
        // Every exception ends here, including the rethrown CmdError. Setting unsupported swaps
        // the page to the upgrade card, and clearing polling ends the loop at its next check.
        unsupported.value = true
        polling.value = false
    }
}

@Composable
internal fun StatCell(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // Stacks the large value above the small label; the cell's width comes from the modifier the
    // caller passes.
    Column(modifier.padding(vertical = 10.dp)) {
        Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun MetaRow(label: String, value: String, valueColor: Color = Color.DarkGray) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // The label turns green only when the value colour is exactly Green, as in the
        // open-session row; otherwise it stays gray.
        Text(label, color = if (valueColor == Green) Green else Color.Gray, style = MaterialTheme.typography.bodySmall)
        Text(value, color = valueColor, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun LegendDot(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 8 dp square with 4 dp corner radius draws as a circle.
        Box(Modifier.size(8.dp).background(color, RoundedCornerShape(4.dp)))
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color.Gray, fontSize = 11.sp)
    }
}

/** 占空比采样点（duty 单位 %），最多保留最近 24 个。 */
data class DutySample(val duty: Double, val ts: Long = System.currentTimeMillis())
