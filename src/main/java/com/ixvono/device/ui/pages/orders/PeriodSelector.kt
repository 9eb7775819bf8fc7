/*
 * Draws a heading and a row of equal-width cards, one per PERIODS entry, for picking a
 * subscription period. A card counts as selected when its key equals state.value.period, which
 * sets its border, fill, label weight and colour. Tapping a card only calls vm.selectPeriod with
 * that key. The highlight moves once the view model updates the state and the selector recomposes.
 * Entries with discount text also show a red badge under the label.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PeriodSelector(vm: CheckoutViewModel, state: State<CheckoutViewModel.UiState>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "订阅期限",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF222222)
        )
        Spacer(Modifier.height(12.dp))
        // Top alignment keeps card tops level when only some cards carry a discount badge and are
        // therefore taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) splits the row evenly: with three entries, each card gets a third of the
            // width left after the two 10dp gaps.
            PERIODS.forEach { p ->
                val selected = state.value.period == p.key
                // clickable comes before padding, so the 14dp vertical padding is part of the tap
                // area. The selected fill is the brand colour at 6% alpha, so the label stays
                // readable.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .border(
                            width = 2.dp,
                            color = if (selected) BrandPrimary else Color(0xFFE5E7EB),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .background(
                            if (selected) BrandPrimary.copy(alpha = 0.06f) else Color.White,
                            RoundedCornerShape(12.dp)
                        )
                        .clickable { vm.selectPeriod(p.key) }
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        p.label,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (selected) BrandPrimary else Color(0xFF333333)
                    )
                    // An empty discount string means no badge and no extra spacer for that card.
                    if (p.discount.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = PriceRed
                        ) {
                            // The inner padding gives the badge its pill shape inside the
                            // 10dp-rounded Surface.
                            Text(
                                p.discount,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                                fontSize = 10.sp,
                                color = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}
