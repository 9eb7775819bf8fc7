/*
 * Shows the confirm-order header for incremental capacity billed by natural month: a fixed title
 * and subtitle, then, once the view model's UiState holds a product, a divider and a row pairing
 * the product name and type label with its monthly price. Reading state.value here ties
 * recomposition to that State.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
internal fun ColumnScope.IncrementCheckoutProductContent(state: State<IncrementCheckoutViewModel.UiState>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("确认订单", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF222222))
        Spacer(Modifier.height(4.dp))
        Text("增量扩容（按自然月计费）", fontSize = 12.sp, color = Color.Gray)
        // While product is null, only the title and subtitle are shown.
        state.value.product?.let { prod ->
            Spacer(Modifier.height(12.dp)); HorizontalDivider(color = Color(0xFFF0F0F0)); Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // weight(1f) gives the name column the leftover width, which keeps the price
                // pinned to the right edge.
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    // Falls back to the product code when name is null.
                    Text(prod.name ?: prod.code, fontSize = 15.sp, color = Color(0xFF333333))
                    Text(state.value.typeLabel, fontSize = 11.sp, color = Color.Gray)
                }
                // Shows the fullwidth yuan sign, then priceYuan (or "0" when it is null), then a
                // per-month suffix.
                Text("\uFFE5${prod.priceYuan ?: "0"}/月", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = PriceRed)
            }
        }
    }
}
