/*
 * Renders one membership product card in a column: a header with the product name and, for owned
 * products, a green badge; up to four feature bullets; and a price row whose purchase button
 * appears only when the product is not owned. The internal extension productCardContent builds a
 * private MembershipCardContent from its inputs and immediately invokes it with its receiver
 * scope. The button asks the view model to create and pay an order for the product code, passing a
 * callback that calls onNavigate with "orders".
 */
package com.ixvono.device.ui.pages.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvono.device.data.api.Product

/**
 * Private, so cards are only built through productCardContent; the instance only carries the
 * inputs into invoke.
 */
private class MembershipCardContent(
    private val product: Product,
    private val owned: Boolean,
    private val vm: MembershipViewModel,
    private val onNavigate: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name take all leftover width, which keeps the badge at the
                // right edge.
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back to the product code when the name is null.
                    Text(product.name ?: product.code, fontWeight = FontWeight.Medium, fontSize = 15.sp)
                }
                if (owned) {
                    Surface(shape = RoundedCornerShape(8.dp), color = GreenSuccess) {
                        Text("已拥有", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // A null or empty feature list skips both the spacer and the bullets.
            product.features?.takeIf { it.isNotEmpty() }?.let { list ->
                Spacer(Modifier.height(8.dp))
                // At most four features are shown and any beyond the fourth are dropped, so a
                // six-item list shows its first four.
                list.take(4).forEach { f ->
                    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text("• ")
                        Text(f, fontSize = 12.sp, color = Color.Gray)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // A null priceYuan shows a dash. A price of 30 gives "¥30/" followed by whatever
                // periodLabel returns for periodDays.
                Text("¥${product.priceYuan ?: "—"}/${periodLabel(product.periodDays)}", color = PriceRed, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Owned products get no button, so the card offers no way to order them again.
                if (!owned) {
                    Button(
                        onClick = {
                            vm.createOrderAndPay(product.code) { onNavigate("orders") }
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    ) {
                        Text("开通", fontSize = 12.sp, color = Color.White)
                    }
                }
            }
        }
    }
}

/** 产品卡片内容，主体为 [MembershipCardContent] */
@Composable
internal fun ColumnScope.productCardContent(
    product: Product,
    owned: Boolean,
    vm: MembershipViewModel,
    onNavigate: (String) -> Unit,
) = MembershipCardContent(product, owned, vm, onNavigate)(this)
