/*
 * Drives an agent store screen with two tabs, the user's installed agents and the market, and
 * publishes one immutable UiState through a StateFlow. Selecting a tab launches a coroutine that
 * calls the backend, maps the response to AgentItem rows and writes them into the state; the
 * market load also fetches the user's ownerships to mark owned agents. Two cached lists, shared by
 * both loads, keep the last market and ownership responses, so the market list can fall back to
 * earlier data. A network monitor flow is collected for the ViewModel's lifetime to keep isOnline
 * current.
 */
package com.ixvono.device.ui.pages.agents

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Agent
import com.ixvono.device.data.api.AgentOwnership
import com.ixvono.device.data.api.CreateOrderReq
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AgentStoreViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every change goes through copy inside _uiState.update, so concurrent coroutines each apply
     * their change to the latest state rather than to a stale snapshot.
     */
    data class UiState(
        val selectedTab: Tab = Tab.INSTALLED,
        val agents: List<AgentItem> = emptyList(),
        val searchQuery: String = "",
        val isLoading: Boolean = false,
        val error: String? = null,
        val isOnline: Boolean = true  // 默认视为在线，直到 NetworkMonitor 给出状态
    )

    enum class Tab(val label: String) {
        MARKET("市场"),
        INSTALLED("已安装")
    }

    /**
     * One display row. Both loads set installed and owned to the same value, and only the
     * installed load fills status, deployStatus and remainingDays.
     */
    data class AgentItem(
        val code: String,
        val name: String,
        val description: String? = null,
        val icon: String? = null,
        val priceYuan: String? = null,
        val installed: Boolean = false,
        val owned: Boolean = false,
        val status: String? = null,
        val deployStatus: String? = null,
        val remainingDays: Int? = null,
        val pricingLabel: String? = null,
        val ownership: AgentOwnership? = null
    )

    /**
     * The cast throws ClassCastException at construction if the Application is not an IxvonoApp.
     */
    private val appCtx: IxvonoApp = app as IxvonoApp

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var cachedMarket: List<Agent> = emptyList()
    /**
     * Written by both loadInstalled and loadMarket, so the market tab reuses ownerships from an
     * earlier installed load when its own myAgents call fails.
     */
    private var cachedOwnerships: List<AgentOwnership> = emptyList()

    /** The ViewModel starts by loading the default tab, INSTALLED, so the first list matches selectedTab. */
    init {
        loadInstalled()
        refreshOnlineStatus()
    }

    private fun refreshOnlineStatus() {
        viewModelScope.launch {
            // collect suspends for as long as viewModelScope lives, so this coroutine keeps
            // updating isOnline on every emission until the ViewModel is cleared.
            appCtx.networkMonitor.isOnline().collect { online ->
                _uiState.update { it.copy(isOnline = online) }
            }
        }
    }

    fun selectTab(tab: Tab) {
        _uiState.update { it.copy(selectedTab = tab, error = null) }
        // A reload is started on every call, even when the tab is already selected.
        if (tab == Tab.INSTALLED) {
            loadInstalled()
        } else {
            loadMarket()
        }
    }

    fun onSearch(query: String) {
        // Only stores the query; nothing in this class filters agents by it.
        _uiState.update { it.copy(searchQuery = query) }
    }

    /** 加载用户已安装的 Agent */
    fun loadInstalled() {
        viewModelScope.launch {
            // Overlapping loads are not cancelled; each one writes its agents only while its own tab
            // is still selected, so a late load of the other tab cannot replace the list.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val resp = appCtx.backendApi.myAgents()
                if (resp.code == 0 && resp.data != null) {
                    cachedOwnerships = resp.data.ownerships
                    val items = cachedOwnerships.map { ownership ->
                        val agent = ownership.agent
                        AgentItem(
                            code = ownership.agentCode ?: agent?.code ?: "",
                            name = agent?.name ?: ownership.agentCode ?: "",
                            description = agent?.description,
                            icon = agent?.icon,
                            priceYuan = agent?.priceYuan,
                            installed = true,
                            owned = true,
                            status = ownership.deployStatus,
                            deployStatus = ownership.deployStatus,
                            remainingDays = ownership.remainingDays,
                            pricingLabel = agent?.pricingLabel,
                            ownership = ownership
                        )
                    }
                    _uiState.update { it.copy(isLoading = false, agents = if (it.selectedTab == Tab.INSTALLED) items else it.agents) }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = resp.message) }
                }
            } catch (e: Exception) {
                _uiState.update {
                    val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                    it.copy(isLoading = false, error = "加载失败: $msg")
                }
            }
        }
    }

    /** 加载 Agent 市场，并合并 myAgents 的 owned 标记 */
    fun loadMarket() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val marketResp = appCtx.backendApi.listAgents()
                if (marketResp.code == 0 && marketResp.data != null) {
                    // On a non-zero code the previous cachedMarket is kept and rendered again, and
                    // the server's message is shown as the error.
                    cachedMarket = marketResp.data.agents
                } else {
                    _uiState.update { it.copy(error = marketResp.message) }
                }

                // 同时拉 myAgents，用于判断 owned 状态
                try {
                    // The market items are built after this call returns, so the owned marks come
                    // from the newest ownerships that were available.
                    val myResp = appCtx.backendApi.myAgents()
                    if (myResp.code == 0 && myResp.data != null) {
                        cachedOwnerships = myResp.data.ownerships
                    }
                } catch (e: Exception) {
                    // myAgents 失败不阻塞市场展示
                }

                // Ownerships without an agentCode are dropped, so they cannot mark any market
                // agent as owned.
                val ownedCodes = cachedOwnerships.mapNotNull { it.agentCode }.toSet()

                val items = cachedMarket.map { a ->
                    val owned = a.owned || ownedCodes.contains(a.code)
                    AgentItem(
                        code = a.code,
                        name = a.name ?: a.code,
                        description = a.description,
                        icon = a.icon,
                        priceYuan = a.priceYuan,
                        installed = owned,
                        owned = owned,
                        pricingLabel = a.pricingLabel,
                        ownership = a.ownership
                    )
                }

                _uiState.update { it.copy(isLoading = false, agents = if (it.selectedTab == Tab.MARKET) items else it.agents) }
            } catch (e: Exception) {
                _uiState.update {
                    val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                    it.copy(isLoading = false, error = "加载失败: $msg")
                }
            }
        }
    }

    /** 发起 Agent 购买 */
    fun purchase(agentCode: String) {
        viewModelScope.launch {
            try {
                // The order response is not read; any return without an exception leads to a
                // market reload, and only a thrown exception sets the purchase error.
                appCtx.backendApi.createOrder(
                    CreateOrderReq(agentCode = agentCode)
                )
                // 刷新市场以反映购买结果
                loadMarket()
            } catch (e: Exception) {
                val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                _uiState.update { it.copy(error = "购买失败: $msg") }
            }
        }
    }

    fun dismissError() {
        // Clears only the message; the agents, tab and loading flag stay unchanged.
        _uiState.update { it.copy(error = null) }
    }
}
