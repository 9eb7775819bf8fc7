/*
 * Draws a donut chart with one slice per person, where each slice's angle is proportional to that
 * person's claim units.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

@Composable
fun LazyItemScope.RelationPieItem(state: State<RelationViewModel.UiState>) {
    Text("说话人网络", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(16.dp))

    // Every person gets at least one slice unit, even without claims
    val total = state.value.persons.sumOf { (it.claimCount ?: 0).coerceAtLeast(1) }.toFloat()
    // Each person adds at least 1, so total is positive exactly when the list is non-empty. For
    // example, counts 3, null and 0 give total 5 and sweeps of 216°, 72° and 72°.
    if (total > 0) {
        Canvas(Modifier.size(220.dp)) {
            // The first slice starts at the top, and each later slice starts where the previous
            // one ended.
            var startAngle = -90f
            state.value.persons.forEach { person ->
                val bucket = person.relation ?: "other"; val color = bucketColors[bucket] ?: Color.Gray
                val sweep = ((person.claimCount ?: 0).coerceAtLeast(1) / total) * 360f
                drawArc(color = color, startAngle = startAngle, sweepAngle = sweep, useCenter = true)
                // A 2-pixel white outline separates the slices.
                drawArc(color = Color.White, startAngle = startAngle, sweepAngle = sweep, useCenter = true, style = Stroke(2f))
                startAngle += sweep
            }
            // The radius is 45 pixels, not dp, so the hole's size relative to the pie changes with
            // screen density.
            drawCircle(Color.White, radius = 45f)
        }
    }
    Spacer(Modifier.height(16.dp))
}
