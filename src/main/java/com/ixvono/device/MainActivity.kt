package com.ixvono.device

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixvono.device.ui.pages.agents.AgentStoreScreen
import com.ixvono.device.ui.pages.content.CategoryDetailScreen
import com.ixvono.device.ui.pages.content.FileManagerScreen
import com.ixvono.device.ui.pages.content.PowerDiagnosticsScreen
import com.ixvono.device.ui.pages.membership.MembershipScreen
import com.ixvono.device.ui.pages.orders.CheckoutScreen
import com.ixvono.device.ui.pages.orders.OrdersScreen
import com.ixvono.device.ui.pages.social.RelationScreen
import com.ixvono.device.ui.pages.system.LegalDocScreen
import com.ixvono.device.ui.pages.system.SystemSettingsScreen
import com.ixvono.device.ui.pages.tools.MinutesScreen
import com.ixvono.device.ui.pages.tools.ReviewScreen
import com.ixvono.device.ui.pages.tools.TodoScreen

/** 启动 Activity：NavHost 承载全部页面，首页为页面入口列表 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AppNavHost(rememberNavController())
            }
        }
    }
}

/** 首页入口：标题 → 路由 */
private val homeEntries = listOf(
    "会议纪要" to "minutes",
    "待办事项" to "todo",
    "复盘总结" to "review",
    "文件管理" to "file_manager",
    "关系网" to "relation",
    "智能体商店" to "agents",
    "会员中心" to "membership",
    "我的订单" to "orders",
    "耗电诊断" to "power_diagnostics",
    "系统设置" to "system_settings",
)

@Composable
fun AppNavHost(nav: NavHostController) {
    val go: (String) -> Unit = { nav.navigate(it) }
    NavHost(navController = nav, startDestination = "home") {
        composable("home") { HomeScreen(go) }
        composable("minutes") { MinutesScreen() }
        composable("todo") { TodoScreen() }
        composable("review") { ReviewScreen() }
        composable("file_manager") { FileManagerScreen() }
        composable("category_detail/{category}") { CategoryDetailScreen(it.arguments?.getString("category") ?: "") }
        composable("relation") { RelationScreen(onNavigate = go) }
        composable("agents") { AgentStoreScreen() }
        composable("membership") { MembershipScreen(onNavigate = go) }
        composable("subscribe") { MembershipScreen(onNavigate = go) }
        composable("broadcast_subscribe") { MembershipScreen(onNavigate = go) }
        composable("orders") { OrdersScreen(onNavigate = go) }
        composable("checkout/{modelCode}/{hostCode}") {
            CheckoutScreen(it.arguments?.getString("modelCode") ?: "", it.arguments?.getString("hostCode") ?: "")
        }
        composable("power_diagnostics") { PowerDiagnosticsScreen() }
        composable("system_settings") { SystemSettingsScreen(onNavigate = go) }
        composable("legal_doc") { LegalDocScreen() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    Scaffold(topBar = { TopAppBar(title = { Text("首页") }) }) { p ->
        Column(Modifier.padding(p).verticalScroll(rememberScrollState())) {
            homeEntries.forEach { (title, route) ->
                ListItem(headlineContent = { Text(title) }, modifier = Modifier.clickable { onNavigate(route) })
                HorizontalDivider()
            }
        }
    }
}
