/*
 * Renders the account page. It shows the user and membership card, then three collapsible product
 * sections for basic, pro and expansion. Below those come the orders link and logout. Everything
 * is read from SettingsViewModel's state. Selecting a model plan and a cloud host feeds the pro
 * checkout route, and an increment row builds a route carrying a month count derived from the
 * remaining membership days. Logout completion is detected by watching isLoggingOut turn on and
 * then off.
 */
package com.ixvono.device.ui.pages.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.data.api.Product

/** 账户页：用户、会员等级、套餐与云主机选择、增量包、续费/升级、退出登录 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SettingsViewModel = viewModel(), onNavigate: (String) -> Unit = {}, onLoggedOut: () -> Unit = {}) {
    val s by vm.uiState.collectAsState()
    var loggingOut by remember { mutableStateOf(false) }
    // Keyed on isLoggingOut, the effect notes when logout starts. When the flag later returns to
    // false after being true, it calls onLoggedOut. On a first composition with false, nothing
    // happens because loggingOut is still false.
    LaunchedEffect(s.isLoggingOut) { if (s.isLoggingOut) loggingOut = true else if (loggingOut) onLoggedOut() }

    Scaffold(topBar = { TopAppBar(title = { Text("我的账户") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The offline warning only adds a line; none of the buttons below are disabled by it.
            if (!s.isOnline) Text("网络不可用", color = Color(0xFFE53935))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (s.isLoggedIn) s.maskedPhone else "未登录", fontWeight = FontWeight.Bold)
                    if (s.nickname.isNotEmpty()) Text(s.nickname)
                    // An empty membershipTier means no membership; otherwise the tier label and
                    // remaining days are shown, e.g. "… · 剩余 42 天".
                    Text(if (s.membershipTier.isEmpty()) "未开通会员" else "${s.tierLabel} · 剩余 ${s.memberRemainingDays} 天")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = vm::onRenew) { Text("续费") }
                        OutlinedButton(onClick = vm::onUpgrade) { Text("升级") }
                        TextButton(onClick = vm::refresh) { Text("刷新") }
                    }
                }
            }
            // openTier holds a single key, so at most one of the three sections is expanded at a
            // time; each header passes its own key to toggleTier.
            TierHeader("基础会员", "basic", s.openTier, vm::toggleTier)
            if (s.openTier == "basic") {
                Text(if (s.basicActivated) "基础会员已开通，剩余 ${s.basicRemainingDays} 天" else "基础会员未开通")
                // Basic plans are products of type "model_plan" whose attrs tier is "basic". Their
                // rows show ownership via activeSubOf, are never selected, and ignore clicks.
                s.products.filter { it.type == "model_plan" && it.attrs?.tier == "basic" }.forEach { p ->
                    ProductRow(p, s.activeSubOf(p.id) != null, false) {}
                }
            }
            TierHeader("高级会员（大模型套餐 + 智能体云主机）", "pro", s.openTier, vm::toggleTier)
            if (s.openTier == "pro") {
                Text("大模型套餐", fontWeight = FontWeight.Medium)
                // Ownership and selection are matched by product code; a click sends that code to
                // selectModelPlan.
                s.proModelPlans.forEach { p -> ProductRow(p, p.code == s.ownedModelPlanCode, p.code == s.selectedModelPlanCode) { vm.selectModelPlan(p.code) } }
                Text("智能体云主机", fontWeight = FontWeight.Medium)
                s.cloudHosts.forEach { p -> ProductRow(p, p.code == s.ownedHostCode, p.code == s.selectedHostCode) { vm.selectHost(p.code) } }
                // The checkout route joins both selected codes, e.g. "checkout/planA/hostB";
                // canCheckout decides whether the button is enabled.
                Button(
                    onClick = { onNavigate("checkout/${s.selectedModelPlanCode}/${s.selectedHostCode}") },
                    enabled = s.canCheckout, modifier = Modifier.fillMaxWidth()
                ) { Text("去结算") }
            }
            TierHeader("扩容与增量包", "expand", s.openTier, vm::toggleTier)
            if (s.openTier == "expand") {
                (s.cloudDisks + s.modelIncrements).forEach { p ->
                    val available = s.isIncrementAvailable(p)
                    // Increment rows are never marked owned or selected; isIncrementAvailable
                    // disables both the row and its checkbox.
                    ProductRow(p, false, false, enabled = available) {
                        // Months are remaining days divided by 30 using integer division, with a
                        // floor of 1. For example, 75 days gives 2, and 20 days gives 0, which is
                        // raised to 1.
                        onNavigate("increment_checkout/${p.code}/${(s.memberRemainingDays / 30).coerceAtLeast(1)}")
                    }
                }
            }
            OutlinedButton(onClick = { onNavigate("orders") }, modifier = Modifier.fillMaxWidth()) { Text("我的订单") }
            if (s.isLoggedIn) {
                // Logout is offered only when logged in and is disabled while it runs.
                Button(onClick = vm::logout, enabled = !s.isLoggingOut, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
            }
        }
    }
}

@Composable
private fun TierHeader(title: String, key: String, openTier: String, onToggle: (String) -> Unit) {
    // The whole header row is the click target; the right-hand text only reflects whether this key
    // is the open one.
    Row(Modifier.fillMaxWidth().clickable { onToggle(key) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(if (openTier == key) "收起" else "展开", color = Color.Gray)
    }
}

@Composable
private fun ProductRow(p: Product, owned: Boolean, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The row and the checkbox both call the same onClick, and enabled turns both off together.
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = selected, onCheckedChange = { onClick() }, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(p.name ?: p.code)
            if (owned) Text("已拥有", color = Color(0xFF34A853))
        }
        // A missing price is shown as "¥—/月".
        Text("¥${p.priceYuan ?: "—"}/月", color = Color(0xFFE53935))
    }
}
