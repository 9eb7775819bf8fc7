/*
 * Shows one order's details in three cards: order info, deployment progress with its steps, and
 * WeChat binding with the QR code link. The screen drives OrderDetailViewModel through two calls.
 * load runs when the order id changes, and refresh runs on the button press. A full-screen spinner
 * covers the first load, while refreshing only relabels and disables the button. All text is
 * derived from the state object, with fallbacks for missing fields.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** 订单详情：订单信息、部署进度、微信二维码 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(orderId: String, vm: OrderDetailViewModel = viewModel()) {
    val s by vm.s.collectAsState()
    // Load runs again whenever orderId changes; the spinner below covers the page only while
    // isLoading is set.
    LaunchedEffect(orderId) { vm.load(orderId) }
    Scaffold(topBar = { TopAppBar(title = { Text("订单详情") }) }) { p ->
        if (s.isLoading) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null order replaces only the first card with a failure message; the progress and
            // WeChat cards and the refresh button still render.
            val o = s.order
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    if (o == null) Text("订单加载失败", color = Color.Gray)
                    else {
                        // The title falls back from orderName to the product name and then to an
                        // empty string.
                        Text(o.orderName ?: o.product?.name ?: "", fontWeight = FontWeight.Bold)
                        Text("订单号: ${o.orderNo ?: ""}")
                        Text("状态: ${statusLabel(o.status)}")
                        // A missing amount is shown as "¥0" rather than left blank.
                        Text("金额: ¥${o.amountYuan ?: "0"}", color = PriceRed)
                        Text("下单时间: ${formatTime(o.createdAt)}", color = Color.Gray)
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("部署进度: ${s.progressStatus ?: "—"}", fontWeight = FontWeight.Bold)
                    if (s.progressMsg.isNotEmpty()) Text(s.progressMsg, color = Color.Gray)
                    // Only the exact status "done" gets a check mark. The label falls back to key,
                    // so a step with null label, key "deploy" and status "running" shows "○ deploy
                    // (running)".
                    s.steps.forEach { step ->
                        Row { Text(if (step.status == "done") "✓ " else "○ "); Text("${step.label ?: step.key ?: ""} (${step.status ?: ""})") }
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("微信绑定: ${if (s.wechatBound) "已绑定" else "未绑定"}")
                    // The QR code is shown only as its URL text; nothing is drawn for a null URL.
                    s.wechatQrUrl?.let { Text("二维码: $it", color = Color.Gray) }
                }
            }
            // Refresh is disabled while a refresh is running, so repeated taps cannot stack
            // requests.
            OutlinedButton(onClick = { vm.refresh(orderId) }, enabled = !s.isRefreshing, modifier = Modifier.fillMaxWidth()) {
                Text(if (s.isRefreshing) "刷新中..." else "刷新")
            }
        }
    }
}
