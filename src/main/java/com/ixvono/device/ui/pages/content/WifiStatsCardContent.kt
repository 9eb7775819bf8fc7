/*
 * Renders a Compose card showing WiFi transfer statistics that arrive as constructor values, so
 * the only work done here is formatting and layout. The invoke operator extends ColumnScope and
 * stacks a header row, two rows of paired stat cells, a divider and label/value meta rows. The
 * duty-cycle cell takes its color from thresholds, and a last row is added only while a session is
 * live.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every value is a read-only field that is formatted here and never recomputed.
 */
class WifiStatsCardContent(
    private val bytesKB: Double,
    private val lastSec: Int,
    private val uptimeMin: Int,
    private val curMs: Double,
    private val curSec: Int,
    private val sessions: Int,
    private val dutyPct: Double,
    private val totalMin: Double,
    private val perMin: Double,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(20.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("WiFi 传输统计", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("本次开机累计", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))

            // Giving each cell weight(1f) splits the row width evenly between its two cells.
            Row(Modifier.fillMaxWidth()) {
                StatCell("会话次数", "$sessions", BrandPrimary, Modifier.weight(1f))
                // Duty cycle: above 15% is red, above 2% orange, otherwise green
                val destColor = if (dutyPct > 15) Red else if (dutyPct > 2) Orange else Green
                // String.format uses the default locale, so the decimal separator can vary; for
                // example, dutyPct 3.456 shows as "3.5%" and is colored orange, since it is above
                // 2 but not above 15.
                val dutyStr = String.format("%.1f", dutyPct) + "%"
                StatCell("占空比", dutyStr, destColor, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth()) {
                StatCell("累计开启(分)", String.format("%.1f", totalMin), BrandPrimary, Modifier.weight(1f))
                StatCell("次/分钟", String.format("%.2f", perMin), BrandPrimary, Modifier.weight(1f))
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color(0xFFF3F4F6))

            MetaRow("传输数据", String.format("%.1f", bytesKB) + " KB")
            MetaRow("上次会话时长", "$lastSec s")
            MetaRow("设备开机", "$uptimeMin 分钟")
            // Whether this row appears depends on curMs being positive, but the row shows curSec,
            // so a zero curMs hides it whatever curSec holds.
            if (curMs > 0) MetaRow("● 当前会话进行中", "$curSec s", Green)
        }
    }
}
