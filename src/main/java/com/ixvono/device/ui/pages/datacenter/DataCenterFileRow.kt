/*
 * Draws one data-center file row: the name on one ellipsized line, a meta line of time, size and
 * optional duration joined by " · ", and a green 已转写 mark when transcribed.
 * invokeDataCenterFileRow wraps the same call in a lambda and runs it with an explicit composer
 * and changed value.
 */
package com.ixvono.device.ui.pages.datacenter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 数据中心的文件行：名称、时间、大小、时长（录音）与是否已转写。
 * [transcribed] 为真时显示「已转写」，[duration] 为 0 时不显示时长。
 */
@Composable
fun DataCenterFileRow(transcribed: Boolean, name: String, size: Long, ts: Long, duration: Int, modifier: Modifier = Modifier) {
    Row(modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // ts is read as milliseconds; 0 or less shows "--:--".
            val time = if (ts > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts)) else "--:--"
            // listOfNotNull drops the duration when it is 0, e.g. size 2048 and duration 0 give
            // "HH:mm · 2 KB", while duration 30 adds "30s".
            val parts = listOfNotNull(time, "${size / 1024} KB", if (duration > 0) "${duration}s" else null)
            Text(parts.joinToString(" · "), fontSize = 11.sp, color = Color.Gray)
        }
        if (transcribed) Text("已转写", fontSize = 11.sp, color = Color(0xFF10B981))
    }
}

/**
 * [DataCenterFileRowContent] 调用的文件行，参数依次为 transcribed、name、size、ts、duration；
 * composer 与 changed 由 Compose 运行时传入。
 */
fun invokeDataCenterFileRow(transcribed: Boolean, name: String, size: Long, ts: Long, duration: Int, composer: Composer, changed: Int) {
    // The lambda captures all five values so the call needs only the composer and changed value.
    val row: @Composable () -> Unit = { DataCenterFileRow(transcribed, name, size, ts, duration) }
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}
