/*
 * Renders a card body that charts duty-cycle samples as a bar chart, with one bar per entry of the
 * passed state list, or a hint text when the list is empty. The caller owns and updates the state.
 * Because its value is read during composition, assigning a new list recomposes the header count
 * and the bars. Bar height maps the duty percent onto a 120dp track, and bar color comes from two
 * duty thresholds.
 */
package com.ixvono.device.ui.pages.content

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn

@Composable
fun ColumnScope.DutyTrendCardContent(
    samples: MutableState<List<DutySample>>,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // Header row puts the title at the left edge and the sample count at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("占空比趋势", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Shows the current list size over a fixed 24; nothing here caps the list at 24.
            Text(
                "最近 ${samples.value.size}/24 次采样",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))

        // For an empty list only the hint is shown; the chart, legend and explanation are skipped.
        if (samples.value.isEmpty()) {
            Text(
                "暂无采样数据，点击下方「开始自动刷新」",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                modifier = Modifier.padding(vertical = 20.dp),
            )
        } else {
            // 柱状图：每个采样点一根柱子，高度=占空比
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .padding(bottom = 1.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Each bar gets weight 1f, so all bars share the row width equally and grow
                // narrower as samples are added.
                samples.value.forEach { s ->
                    val rawH = s.duty / 100.0 * 120.0
                    // Duty 3 gives 3.6, which is raised to 6. Duty 150 gives 180, which is cut to
                    // 120. Zero or negative duty also shows as a 6dp bar.
                    val h = rawH.coerceIn(6.0, 120.0)   // 最小 6dp 保证始终可见
                    // Checks run top down with strict greater-than, so a duty of exactly 15.0 is
                    // Orange and exactly 2.0 is Green.
                    val barColor = when {
                        s.duty > 15.0 -> Red
                        s.duty > 2.0  -> Orange
                        else          -> Green
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 2.dp)
                            .height(h.dp)
                            .background(
                                barColor,
                                RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                            )
                    )
                }
            }

            // Sits directly under the bottom-aligned bars and acts as their baseline.
            HorizontalDivider(color = Color(0xFFF0F0F0))

            // 图例
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Legend labels are fixed text; their colors are the same three used in the bar
                // color branches.
                LegendDot("省电(<2%)", Green)
                LegendDot("注意(2~15%)", Orange)
                LegendDot("偏高(>15%)", Red)
            }

            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "占空比 = WiFi 开启时长 / 开机时长。该值越低，说明 WiFi 对耗电影响越小。",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                lineHeight = 20.sp,
            )
        }
    }
}
