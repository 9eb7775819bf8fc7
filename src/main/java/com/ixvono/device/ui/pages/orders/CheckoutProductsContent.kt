/*
 * Renders the order summary from a Compose State holding the checkout UI state. It shows a fixed
 * heading and subtitle, then one row for each of the model product and host product that is
 * non-null. Each row reads the product name and its matching discounted price from state.value.
 * Reading state.value here means the content recomposes when that state changes.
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

// Content of the order summary card: the selected model package and cloud host with their prices
@Composable
fun ColumnScope.CheckoutProductsContent(state: State<CheckoutViewModel.UiState>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("确认订单", color = Color(0xFF222222), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text("大模型套餐 + 智能体云主机（同时开通）", color = Color.Gray, fontSize = 12.sp)

        // The divider and its spacers belong only to the model row. When only hostProduct is set,
        // the host row sits just 10dp below the subtitle, with no divider.
        if (state.value.modelProduct != null) {
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column all width the price text leaves free. The price
                // stays at the right edge, and long names wrap instead of pushing it out.
                Column(modifier = Modifier.weight(1f)) {
                    // The null check above does not smart-cast a value re-read through
                    // state.value. The elvis operator supplies the non-null String that Text
                    // needs.
                    Text(state.value.modelProduct?.name ?: "", color = Color(0xFF333333), fontSize = 15.sp)
                    Text("大模型套餐", color = Color.Gray, fontSize = 11.sp)
                }
                // The price is shown through a string template, so it appears as its toString
                // after the ￥ sign. No rounding or formatting is applied here.
                Text("￥${state.value.modelDiscounted}", color = PriceRed, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }

        if (state.value.hostProduct != null) {
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(state.value.hostProduct?.name ?: "", color = Color(0xFF333333), fontSize = 15.sp)
                    Text("智能体云主机", color = Color.Gray, fontSize = 11.sp)
                }
                // This mirrors the model row. It uses hostDiscounted, and its visibility depends
                // only on hostProduct.
                Text("￥${state.value.hostDiscounted}", color = PriceRed, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
