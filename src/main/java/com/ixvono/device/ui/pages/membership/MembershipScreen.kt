/*
 * Renders the membership page from the view model's state flow: a centred spinner while loading,
 * otherwise a scrollable column. That column holds a card of active subscriptions, then products
 * grouped by type in a fixed order. A product is marked owned when an active subscription shares
 * its code, and that flag is passed to each product card along with the view model and navigation
 * callback.
 */
package com.ixvono.device.ui.pages.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.Subscription
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.sp

/**
 * Internal so other files in this package can share the same palette.
 */
internal val BrandPrimary = Color(0xFF0D4A5A)
internal val PriceRed = Color(0xFFE53935)
internal val GreenSuccess = Color(0xFF34A853)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MembershipScreen(vm: MembershipViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    // Recomposes the screen on every new value emitted by vm.s.
    val state by vm.s.collectAsState()

    Scaffold(topBar = { TopAppBar(title = { Text("会员中心") }) }) { padding ->
        if (state.isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
        Column(Modifier.padding(padding).fillMaxSize().background(BgGray).verticalScroll(rememberScrollState()).padding(16.dp)) {

            // ===== 当前有效订阅 =====
            val activeSubs = state.subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
            if (activeSubs.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    activeSubscriptionContent(activeSubs)
                }
                Spacer(Modifier.height(12.dp))
            }

            // ===== 产品列表 =====
            val grouped = state.products.groupBy { it.type ?: "other" }
            // Only these five types are shown, in this order; the "other" group built for null
            // types, and any unlisted type, is never rendered.
            val orderedTypes = listOf("membership", "model_plan", "cloud_host", "cloud_disk", "token_plan")

            orderedTypes.forEach { type ->
                val items = grouped[type] ?: return@forEach
                Text(typeLabel(type), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                items.forEach { product ->
                    val owned = activeSubs.any { it.product?.code == product.code }
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        productCardContent(product, owned, vm, onNavigate)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
        }
    }
}

/**
 * Page background behind the cards.
 */
private val BgGray = Color(0xFFF2F4F7)

/**
 * Turns a period in days into a suffix; null is treated as monthly, and 7 gives "7天".
 */
internal fun periodLabel(days: Int?): String = when {
    days == null -> "月"
    // Whole years by integer division: 365 to 729 days gives "1年" and 730 gives "2年".
    days >= 365 -> "${days / 365}年"
    // Every period from 30 to 364 days counts as monthly, so 90 days still shows "月".
    days >= 30 -> "月"
    else -> "${days}天"
}

/**
 * Unknown types fall back to "其他", but the fixed type list above never passes one here.
 */
private fun typeLabel(type: String): String = when (type) { "model_plan" -> "大模型套餐"; "cloud_host" -> "智能体云主机"; "cloud_disk" -> "云盘扩容"; "token_plan" -> "Token 增量包"; "membership" -> "会员套餐"; else -> "其他" }

/** 当前有效订阅卡片内容：每个订阅的产品名、剩余天数与到期日 */
@Composable
internal fun ColumnScope.activeSubscriptionContent(activeSubs: List<Subscription>) {
    Column(Modifier.padding(16.dp)) {
        Text("当前订阅", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        activeSubs.forEach { sub ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Shows the product name, falls back to its code, then to an empty string.
                Text(sub.product?.name ?: sub.product?.code ?: "", fontSize = 14.sp)
                // The null fallback to 0 cannot show here, since the active filter already drops
                // null remaining days.
                Text("剩余 ${sub.remainingDays ?: 0} 天", color = GreenSuccess, fontSize = 13.sp)
            }
            // Keeps the first ten characters, which for an ISO-8601 timestamp is the yyyy-MM-dd
            // date; the line is omitted when expiryAt is null.
            sub.expiryAt?.let { Text("到期: ${it.take(10)}", color = Color.Gray, fontSize = 11.sp) }
        }
    }
}
