/*
 * Starts the app and routes between its screens with Navigation Compose. onCreate reads the saved
 * token once, stores it in the application's tokenCache and picks the first screen: home when a
 * token exists, login when it is null. AppNavHost maps each route string to a screen and gives
 * screens two callbacks. go pushes a route onto the back stack, and restart clears the stack
 * first. HomeScreen lists homeEntries and passes the tapped row's route to go, so each route there
 * must match a pattern registered in AppNavHost, or NavController.navigate throws.
 */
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
import androidx.navigation.navArgument
import com.ixvono.device.ui.pages.auth.LoginScreen
import com.ixvono.device.ui.pages.content.TranscriptDetailScreen
import com.ixvono.device.ui.pages.conversation.ConversationScreen
import com.ixvono.device.ui.pages.datacenter.DataCenterScreen
import com.ixvono.device.ui.pages.devicemanager.DeviceManagerScreen
import com.ixvono.device.ui.pages.orders.IncrementCheckoutScreen
import com.ixvono.device.ui.pages.orders.OrderDetailScreen
import com.ixvono.device.ui.pages.settings.SettingsScreen
import com.ixvono.device.ui.pages.social.PersonFormScreen
import kotlinx.coroutines.runBlocking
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
        // 启动时从已保存的令牌恢复内存缓存，之后的后端请求带上它
        val app = application as IxvonoApp
        // runBlocking holds the main thread until the repository returns the stored token, so the
        // start destination is known before any UI is composed.
        val token = runBlocking { app.userRepo.getToken() }
        app.tokenCache = token
        setContent {
            MaterialTheme {
                // Only null decides the start: any stored token opens home directly, and the token
                // is not checked here.
                AppNavHost(rememberNavController(), if (token != null) "home" else "login")
            }
        }
    }
}

/** 首页入口：标题 → 路由 */
private val homeEntries = listOf(
    "AI 对话" to "conversation",
    "数据中心" to "data_center",
    "设备管理" to "device_manager",
    "会议纪要" to "minutes",
    "待办事项" to "todo",
    "复盘总结" to "review",
    "文件管理" to "file_manager",
    "关系网" to "relation",
    "智能体商店" to "agents",
    "会员中心" to "membership",
    "我的订单" to "orders",
    "我的账户" to "account",
    "系统设置" to "system_settings",
)

@Composable
fun AppNavHost(nav: NavHostController, startDestination: String) {
    // Plain navigate pushes the route, so Back returns to the screen that called it; every forward
    // move between pages goes through this.
    val go: (String) -> Unit = { nav.navigate(it) }
    // 登录 / 退出后清空返回栈
    val restart: (String) -> Unit = { route -> nav.navigate(route) { popUpTo(0) } }
    NavHost(navController = nav, startDestination = startDestination) {
        // Login and logout both go through restart, so after login Back cannot reach the login
        // screen, and after logout it cannot reach the account pages.
        composable("login") { LoginScreen(onLoggedIn = { restart("home") }) }
        composable("home") { HomeScreen(go) }
        composable("account") { SettingsScreen(onNavigate = go, onLoggedOut = { restart("login") }) }
        composable("conversation") { ConversationScreen() }
        composable("data_center") { DataCenterScreen(onNavigate = go) }
        // A missing path argument falls back to an empty string rather than null; orderId,
        // productCode, modelCode, hostCode and category use the same fallback below.
        composable("transcript_detail/{fileName}") { TranscriptDetailScreen(it.arguments?.getString("fileName") ?: "") }
        composable("device_manager") { DeviceManagerScreen(onNavigate = go) }
        // id is an optional query argument declared nullable: "person_form" opens the form with a
        // null id, and "person_form?id=7" passes "7". onDone pops the form off the stack.
        composable("person_form?id={id}", arguments = listOf(navArgument("id") { nullable = true })) {
            PersonFormScreen(it.arguments?.getString("id"), onDone = { nav.popBackStack() })
        }
        composable("order_detail/{orderId}") { OrderDetailScreen(it.arguments?.getString("orderId") ?: "") }
        // maxMonths arrives as a string and is parsed with toIntOrNull: "…/6" gives 6, while a
        // missing or non-numeric value such as "abc" gives 1. The created order's detail page is
        // pushed on top of the checkout, so Back returns to the checkout.
        composable("increment_checkout/{productCode}/{maxMonths}") {
            IncrementCheckoutScreen(
                it.arguments?.getString("productCode") ?: "",
                it.arguments?.getString("maxMonths")?.toIntOrNull() ?: 1,
                onOrderCreated = { id -> go("order_detail/$id") },
            )
        }
        composable("minutes") { MinutesScreen() }
        composable("todo") { TodoScreen() }
        composable("review") { ReviewScreen() }
        composable("file_manager") { FileManagerScreen() }
        composable("category_detail/{category}") { CategoryDetailScreen(it.arguments?.getString("category") ?: "") }
        composable("relation") { RelationScreen(onNavigate = go) }
        composable("agents") { AgentStoreScreen() }
        composable("membership") { MembershipScreen(onNavigate = go) }
        // subscribe and broadcast_subscribe render the same MembershipScreen as membership, so all
        // three routes land on one page.
        composable("subscribe") { MembershipScreen(onNavigate = go) }
        composable("broadcast_subscribe") { MembershipScreen(onNavigate = go) }
        composable("orders") { OrdersScreen(onNavigate = go) }
        composable("checkout/{modelCode}/{hostCode}") {
            CheckoutScreen(
                it.arguments?.getString("modelCode") ?: "",
                it.arguments?.getString("hostCode") ?: "",
                onOrderCreated = { id -> go("order_detail/$id") },
            )
        }
        composable("power_diagnostics") { PowerDiagnosticsScreen() }
        composable("system_settings") { SystemSettingsScreen(onNavigate = go) }
        composable("legal_doc") { LegalDocScreen() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onNavigate: (String) -> Unit) {
    // The Scaffold's inner padding p is applied to the column so the list starts below the top
    // bar. verticalScroll lets the 13 entries scroll when they are taller than the screen.
    Scaffold(topBar = { TopAppBar(title = { Text("首页") }) }) { p ->
        Column(Modifier.padding(p).verticalScroll(rememberScrollState())) {
            // Each pair is a title and a route; tapping a row hands its route to onNavigate.
            homeEntries.forEach { (title, route) ->
                ListItem(headlineContent = { Text(title) }, modifier = Modifier.clickable { onNavigate(route) })
                // A divider follows every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}
