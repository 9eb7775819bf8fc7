/*
 * Renders the order list screen from the state that OrdersViewModel publishes through `s`, showing
 * exactly one of four bodies under a fixed header: a spinner, an error text, an empty message, or
 * a scrolling list of order cards. Each card combines the order fields with two helpers:
 * statusLabel turns the status code into a label and formatTime shortens the creation time.
 * Pending orders also get a pay button that only calls onNavigate with a route string; the caller
 * performs the navigation.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

private val OrderBg = Color(0xFFF2F4F7)
val Brand = Color(0xFF0D4A5A)
val GreenPaid = Color(0xFF34A853)
val OrangePending = Color(0xFFFF9800)
private val NavyBg = Color(0xFF0F2B46)

@Composable
fun OrdersScreen(
    vm: OrdersViewModel = viewModel(),
    onNavigate: (String) -> Unit = {}
) {
    // collectAsState subscribes while this composable is in the composition, and every new value
    // the view model emits triggers recomposition with the new snapshot.
    val state by vm.s.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(OrderBg).navigationBarsPadding()
    ) {
        // 深蓝导航栏
        Box(
            modifier = Modifier.fillMaxWidth().background(NavyBg).statusBarsPadding().padding(horizontal = 14.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text("我的订单", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }

        // The order of the branches sets priority: loading beats error, and error beats empty. For
        // example, isLoading true with a non-null error still shows only the spinner.
        if (state.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else if (state.error != null) {
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.Center
            ) { Text(state.error!!, color = Color.Gray, fontSize = 14.sp) }
        } else if (state.orders.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.Center
            ) { Text("暂无订单", color = Color.Gray, fontSize = 14.sp) }
        } else {
            // weight(1f) gives the list whatever height is left under the header inside the parent
            // Column. The padding sits inside that weighted area, so the list content is inset by
            // 12dp.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // One card per element of state.orders. With no key given, items are tracked by
                // position in the list.
                items(state.orders) { order ->
                    Card(
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            // 订单号 + 状态
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null order number renders as empty text, so the row still lays
                                // out with only the status chip.
                                Text(
                                    order.orderNo ?: "", fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium, color = Color.DarkGray
                                )
                                // This weighted spacer absorbs all free width, which pushes the
                                // status chip to the right edge of the row.
                                Spacer(Modifier.weight(1f))
                                // background is applied before padding, so the 8dp by 2dp padding
                                // is inside the coloured pill. Only "paid" and "pending" get their
                                // own colours; cancelled, expired, unknown or null statuses all
                                // fall to grey.
                                Text(
                                    statusLabel(order.status), fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, color = Color.White,
                                    modifier = Modifier.background(
                                        when (order.status) {
                                            "paid" -> GreenPaid
                                            "pending" -> OrangePending
                                            else -> Color(0xFF8E8E93)
                                        },
                                        RoundedCornerShape(12.dp)
                                    ).padding(horizontal = 8.dp, vertical = 2.dp)
                                )
                            }
                            // 套餐名
                            Text(
                                order.orderName ?: order.product?.code ?: "", fontSize = 15.sp,
                                fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp)
                            )
                            // 金额 + 时间
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A null amount is shown as ¥0, not as an empty string.
                                Text("¥${order.amountYuan ?: "0"}", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = PriceRed)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    formatTime(order.createdAt), fontSize = 10.sp, color = Color.Gray
                                )
                            }
                            // 待支付 → 去支付按钮，跳转到对应的订阅页
                            if (order.status == "pending") {
                                Spacer(Modifier.height(4.dp))
                                // The button exists only for pending orders. Product type
                                // "broadcast" goes to "broadcast_subscribe"; "call_center", any
                                // other type, or a null product all go to "subscribe".
                                Button(
                                    onClick = {
                                        when (order.product?.type) {
                                            "broadcast" -> onNavigate("broadcast_subscribe")
                                            "call_center" -> onNavigate("subscribe")
                                            else -> onNavigate("subscribe")
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                                    shape = RoundedCornerShape(8.dp),
                                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                                ) {
                                    Text("去支付", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The four known codes map to fixed labels. Any other code is returned unchanged, and null becomes
 * an empty string, so the chip is never given a null text.
 */
fun statusLabel(s: String?): String = when (s) {
    "pending" -> "待支付"; "paid" -> "已支付"; "cancelled" -> "已取消"; "expired" -> "已过期"
    else -> s ?: ""
}

/**
 * Meant for ISO-8601-style timestamps, where the first 16 characters hold the date plus hours and
 * minutes. Seconds, fractions and zone are dropped.
 */
fun formatTime(t: String?): String {
    if (t == null) return ""
    return try {
        // replace acts on the cut prefix, so every "T" in those 16 characters becomes a space, not
        // just the date-time separator. A string shorter than 16 characters makes substring throw;
        // take(16) then returns the whole string with no "T" replacement. For example, a
        // 10-character date comes back as it was.
        t.substring(0, 16).replace("T", " ")
    } catch (e: Exception) { t.take(16) }
}
