/*
 * Renders a month label as the month number followed by 月, with fixed padding and 12sp text.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun IncrementCheckoutMonthLabel(month: Int, active: Boolean) {
    // Text is white when active and mid-gray otherwise; no background is drawn here.
    Text("${month}月", Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = if (active) Color.White else Color(0xFF666666), fontSize = 12.sp)
}
