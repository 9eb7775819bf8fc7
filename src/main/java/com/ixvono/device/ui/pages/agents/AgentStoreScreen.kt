/*
 * Shows an agent store whose list, search text, selected tab, loading and error state all come
 * from the view model's uiState flow. Search edits, tab switches, retries and purchases go back to
 * that view model. The only state kept on the screen is the agent chosen for the detail dialog,
 * which is set either by tapping a card or by a startup effect that switches to the market tab and
 * polls for a given agent code. While the screen is in composition it recolours the host
 * activity's status bar and sets its icon style, and it undoes both on dispose.
 */
package com.ixvono.device.ui.pages.agents

import android.app.Activity
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * The header, the search cursor and the card icon use this colour, while the status bar parses the
 * same hex value separately as an Android colour int, so the two must be changed together.
 */
private val AG_Green = Color(0xFF059669)
private val AG_Bg = Color(0xFFF5F5F5)
private val AG_SearchBg = Color(0xFFF0F0F0)

@Composable
fun AgentStoreScreen(
    vm: AgentStoreViewModel = viewModel(),
    initialAgentCode: String? = null
) {
    // Collecting as Compose state makes every emission recompose the screen; the polling effect
    // below reads uiState.value directly instead, because it runs in a coroutine outside
    // composition.
    val state by vm.uiState.collectAsState()
    // Null means no dialog; any non-null item opens the detail dialog at the end of this function,
    // and every dialog button or dismissal sets it back to null.
    var showDetail by remember { mutableStateOf<AgentStoreViewModel.AgentItem?>(null) }

    // 根据 initialAgentCode 打开对应智能体详情
    LaunchedEffect(initialAgentCode) {
        if (initialAgentCode != null) {
            vm.selectTab(AgentStoreViewModel.Tab.MARKET)
            // 等市场数据渲染后查找目标 agent
            var found: AgentStoreViewModel.AgentItem? = null
            // The market list may not be loaded yet when the tab is selected, so the state is
            // checked up to 20 times with 200 ms pauses: the first check is at 0 ms and the last
            // at 3800 ms. If the code never appears, no dialog opens, and changing
            // initialAgentCode or leaving the screen cancels the loop.
            for (i in 0 until 20) {
                found = vm.uiState.value.agents.find { it.code == initialAgentCode }
                if (found != null) break
                delay(200)
            }
            if (found != null) showDetail = found
        }
    }

    // 状态栏绿色 + 图标亮色，退出时恢复暗色图标
    val view = LocalView.current
    DisposableEffect(Unit) {
        // The cast yields null when the view's context is not an Activity itself; window, oldColor
        // and the controller are then all null, and the status bar is left untouched both here and
        // on dispose.
        val window = (view.context as? Activity)?.window
        val oldColor = window?.statusBarColor
        window?.statusBarColor = AndroidColor.parseColor("#059669")
        val insetsController = window?.let { WindowInsetsControllerCompat(it, view) }
        // False makes the system draw light status bar icons over the colour set above.
        insetsController?.isAppearanceLightStatusBars = false
        onDispose {
            // The icon appearance and the status bar colour from before this screen are restored.
            insetsController?.isAppearanceLightStatusBars = true
            if (oldColor != null) window?.statusBarColor = oldColor
        }
    }

    Column(Modifier.fillMaxSize()) {
        // ── 绿色顶部
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(AG_Green)
                .padding(top = 4.dp, bottom = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("星河", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Spacer(Modifier.width(7.dp))
                Box(
                    Modifier.size(6.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.45f))
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "未连接",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp
                )
            }
        }

        // ── 主内容区（灰色背景）
        Column(Modifier.weight(1f).background(AG_Bg)) {
            // 搜索栏（悬浮风格）
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color.White,
                shadowElevation = 2.dp
            ) {
                Box(
                    Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = Color.Gray)
                        Spacer(Modifier.width(8.dp))
                        BasicTextField(
                            value = state.searchQuery,
                            onValueChange = { vm.onSearch(it) },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Color.DarkGray, fontSize = 14.sp),
                            singleLine = true,
                            cursorBrush = SolidColor(AG_Green),
                            decorationBox = { inner ->
                                Box {
                                    if (state.searchQuery.isEmpty())
                                        Text("搜索智能体...", color = Color.Gray, fontSize = 14.sp)
                                    inner()
                                }
                            }
                        )
                        // The clear icon appears only while there is text, and it resets the query
                        // through the same onSearch path as typing.
                        if (state.searchQuery.isNotEmpty()) {
                            Icon(Icons.Default.Clear, null, Modifier.size(18.dp).clickable { vm.onSearch("") }, tint = Color.Gray)
                        }
                    }
                }
            }

            // Tab 切换（白色背景）
            TabRow(selectedTabIndex = state.selectedTab.ordinal, containerColor = Color.White) {
                AgentStoreViewModel.Tab.entries.forEach { tab ->
                    Tab(
                        selected = state.selectedTab == tab,
                        onClick = { vm.selectTab(tab) },
                        text = {
                            Text(
                                text = when (tab) {
                                    // The when is exhaustive over Tab, so adding an enum constant
                                    // will not compile until that constant gets a label here.
                                    AgentStoreViewModel.Tab.MARKET -> "市场"
                                    AgentStoreViewModel.Tab.INSTALLED -> "已安装"
                                }
                            )
                        }
                    )
                }
            }

            // 离线提示
            if (!state.isOnline) {
                Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF3E0)) {
                }
            }

            // 内容
            when {
                // Branch order matters: loading hides everything else, an error replaces the list
                // only when there are no agents, and the empty placeholder checks the unfiltered
                // list, so a search with no matches shows an empty list rather than the
                // placeholder.
                state.isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
                state.error != null && state.agents.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The branch condition guarantees error is non-null here.
                        Text(state.error!!, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                        // Retry reloads whichever list the current tab shows.
                        TextButton(onClick = {
                            if (state.selectedTab == AgentStoreViewModel.Tab.INSTALLED) vm.loadInstalled()
                            else vm.loadMarket()
                        }) {
                            Text("重试")
                        }
                    }
                }
                state.agents.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.SmartToy, null, Modifier.size(56.dp), tint = Color.LightGray)
                        Spacer(Modifier.height(8.dp))
                        Text("暂无智能体", color = Color.Gray)
                    }
                }
                else -> {
                    // A blank query, including one made only of spaces, shows every agent.
                    // Otherwise matching is case-insensitive on the name or the description, so
                    // query "bot" keeps an agent named "ChatBot", and an agent with a null
                    // description can match only by name.
                    val filtered = if (state.searchQuery.isBlank()) state.agents
                        else state.agents.filter {
                            it.name.contains(state.searchQuery, true) ||
                                (it.description?.contains(state.searchQuery, true) == true)
                        }
                    LazyColumn(contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Agent codes serve as item keys, so each code must be unique within the
                        // list, because LazyColumn throws on duplicate keys.
                        items(filtered, key = { it.code }) { item ->
                            AgentStoreCard(
                                item = item,
                                onClick = { showDetail = item }
                            )
                        }
                    }
                }
            }
        }
    }

    // 详情 Dialog
    showDetail?.let { item ->
        AlertDialog(
            onDismissRequest = { showDetail = null },
            confirmButton = {
                if (!item.installed) {
                    // The dialog closes right after the purchase call returns, without showing any
                    // result of it.
                    TextButton(onClick = { vm.purchase(item.code); showDetail = null }) {
                        Text("购买")
                    }
                } else {
                    TextButton(onClick = { showDetail = null }) {
                        Text("确定")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDetail = null }) {
                    Text("关闭")
                }
            },
            title = { Text(item.name, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    item.description?.let {
                        Text(it, color = Color.DarkGray, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    item.priceYuan?.let { price ->
                        val label = item.pricingLabel?.let { " / $it" } ?: ""
                        // The pricing label follows a slash only when it is present: priceYuan 9.9
                        // with label "x" ends in "¥9.9 / x", and without a label it ends in
                        // "¥9.9". A null price leaves out the whole line.
                        Text("价格: ¥$price$label", color = Color(0xFFE53935), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(4.dp))
                    // Installed agents show their deployStatus and fall back to the installed
                    // label when it is null. The item is the one captured when the dialog opened,
                    // so later uiState updates do not change what it shows.
                    val statusText = if (item.installed) (item.deployStatus ?: "已安装") else "未购买"
                    Text("状态: $statusText", color = Color.Gray, fontSize = 13.sp)
                    // The remaining-days line appears only when remainingDays is non-null.
                    item.remainingDays?.let { days ->
                        Text("剩余: ${days}天", color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
        )
    }
}

/** 智能体列表卡片：名称、简介、价格与安装状态 */
@Composable
fun AgentStoreCard(item: AgentStoreViewModel.AgentItem, onClick: () -> Unit) {
    // The clickable modifier comes after the padding, so the touch area is the card itself and not
    // the 14 dp margin around it.
    Surface(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color.White
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.SmartToy, null, Modifier.size(36.dp), tint = AG_Green)
            Spacer(Modifier.width(12.dp))
            // The weight gives the name and description the leftover width, which keeps the status
            // text at the end of the row in view.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                item.description?.let { Text(it, color = Color.Gray, fontSize = 12.sp, maxLines = 2) }
            }
            Spacer(Modifier.width(8.dp))
            // Being installed takes priority over price. Otherwise a non-null priceYuan shows as ¥
            // plus its value, and only a null price shows the free label, so a zero price still
            // reads as a price.
            Text(
                if (item.installed) "已安装" else item.priceYuan?.let { "¥$it" } ?: "免费",
                color = if (item.installed) AG_Green else Color(0xFFE53935),
                fontSize = 13.sp
            )
        }
    }
}
