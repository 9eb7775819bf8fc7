/*
 * Keeps the settings screen's account, product catalog and subscription data in one immutable
 * UiState, published through a StateFlow. Membership tier, remaining days and purchase eligibility
 * are worked out from that state each time they are read. On creation it loads the login state,
 * then products, then subscriptions, and it keeps the online flag in step with the network
 * monitor. Every change replaces the whole state with a modified copy. A failed load is swallowed
 * and leaves the earlier values in place.
 */
package com.ixvono.device.ui.pages.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.ProductListWrapper
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.data.api.SubscriptionListWrapper
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.service.AuthManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    private val appCtx = app as IxvonoApp
    /**
     * Created on first access, which happens inside the coroutine launched by loadAll from init.
     */
    private val authManager: AuthManager by lazy { AuthManager(appCtx.userRepo) }

    data class UiState(
        val isLoggedIn: Boolean = false,
        val user: UserInfo? = null,
        val products: List<Product> = emptyList(),
        val subscriptions: List<Subscription> = emptyList(),
        val openTier: String = "",
        val selectedModelPlanCode: String = "",
        val selectedHostCode: String = "",
        val isLoggingOut: Boolean = false,
        val isLoading: Boolean = false,
        val isOnline: Boolean = true,
    ) {
        /**
         * A subscription counts as active only with status "active" and more than zero remaining
         * days, and null days count as 0. Any active cloud host makes the tier "pro", even when a
         * basic model plan is also active. An empty list gives "".
         */
        val membershipTier: String
            get() {
                val active = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                if (active.any { it.product?.type == "cloud_host" }) return "pro"
                if (active.any { it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic" }) return "basic"
                return ""
            }

        val isPro: Boolean get() = membershipTier == "pro"

        val tierLabel: String
            get() = when (membershipTier) {
                "pro" -> "高级会员"
                "basic" -> "基础会员"
                else -> ""
            }

        /**
         * Takes the days from the first active subscription of the kind that set the tier. With
         * two active cloud hosts of 10 and 30 days, the result is whichever comes first in the
         * list.
         */
        val memberRemainingDays: Int
            get() {
                val active = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return when (membershipTier) {
                    "pro" -> active.firstOrNull { it.product?.type == "cloud_host" }?.remainingDays ?: 0
                    "basic" -> active.firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic" }?.remainingDays ?: 0
                    else -> 0
                }
            }

        val maskedPhone: String
            get() {
                val p = user?.phone ?: return ""
                // Numbers shorter than 7 characters are shown as they are. An 11-digit number
                // keeps its first 3 and last 4 digits, with four asterisks in between.
                return if (p.length < 7) p else "${p.take(3)}****${p.takeLast(4)}"
            }

        val nickname: String get() = user?.nickname ?: ""

        /**
         * A missing sort value is treated as 0, so it sorts ahead of positive values.
         */
        val proModelPlans: List<Product>
            get() = products.filter { it.type == "model_plan" && it.attrs?.tier == "pro" }.sortedBy { it.sort ?: 0 }
        val cloudHosts: List<Product>
            get() = products.filter { it.type == "cloud_host" }
        val cloudDisks: List<Product>
            get() = products.filter { it.type == "cloud_disk" }
        /**
         * The result follows the order of this fixed code list, not the catalog order. Codes
         * missing from products are dropped.
         */
        val modelIncrements: List<Product>
            get() = listOf("model_qwen_10m", "model_deepseek_v4_flash", "model_qwen_36_flash")
                .mapNotNull { c -> products.firstOrNull { it.code == c } }

        val canCheckout: Boolean
            get() = selectedModelPlanCode.isNotEmpty() && selectedHostCode.isNotEmpty()

        val ownedModelPlanCode: String
            get() {
                val active = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return active.firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "pro" }?.product?.code ?: ""
            }
        val ownedHostCode: String
            get() {
                val active = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return active.firstOrNull { it.product?.type == "cloud_host" }?.product?.code ?: ""
            }

        /**
         * True for both basic and pro, because membershipTier is empty only when neither applies.
         */
        val basicActivated: Boolean get() = membershipTier.isNotEmpty()

        /**
         * Matches on product code alone, ignoring status and remaining days, so an expired free
         * subscription is still returned.
         */
        val basicFreeSub: Subscription? get() =
            subscriptions.firstOrNull { it.product?.code == "model_qwen_5m_free" }

        /**
         * Unlike memberRemainingDays, this still reports basic plan days when the tier is pro.
         */
        val basicRemainingDays: Int get() =
            subscriptions.firstOrNull { it.status == "active" && (it.remainingDays ?: 0) > 0 && it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic" }?.remainingDays ?: 0

        fun activeSubOf(productId: Long?): Subscription? {
            if (productId == null) return null
            return subscriptions.firstOrNull {
                it.status == "active" && (it.remainingDays ?: 0) > 0 && it.productId == productId
            }
        }

        /**
         * An increment with no tier or an unknown tier is never available. A basic increment is
         * also available to non-members, since only pro excludes it.
         */
        fun isIncrementAvailable(p: Product): Boolean {
            return when (p.attrs?.tier) {
                "pro" -> membershipTier == "pro"
                "basic" -> membershipTier != "pro"
                else -> false
            }
        }
    }

    /**
     * Only this class writes the state, and every update replaces the value with a copy.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        loadAll()
        // Runs alongside loadAll for the life of the view model, and each emission overwrites only
        // isOnline.
        viewModelScope.launch {
            appCtx.networkMonitor.isOnline().collect { online ->
                _uiState.value = _uiState.value.copy(isOnline = online)
            }
        }
    }

    fun loadAll() {
        viewModelScope.launch {
            // Both loaders catch their own exceptions, so the flag is cleared once they return.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // If init throws, the login state and user keep their previous values and the
                // loads below still run.
                authManager.init()
                try {
                    val user = authManager.cachedUser
                    _uiState.value = _uiState.value.copy(isLoggedIn = authManager.isLoggedInSync(), user = user)
                } catch (_: Exception) {}
            } catch (_: Exception) {}
            // Products and subscriptions load one after the other in this coroutine.
            loadProducts()
            loadSubscriptions()
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // Success marks the user logged in. On failure the login state stays unchanged.
                // Unlike loadAll, this never touches isLoading.
                val user = authManager.refreshMe()
                try { _uiState.value = _uiState.value.copy(isLoggedIn = true, user = user) } catch (_: Exception) {}
            } catch (_: Exception) {}
            loadProducts()
            loadSubscriptions()
        }
    }

    private suspend fun loadProducts() {
        try {
            val r = appCtx.backendApi.listProducts()
            try {
                // A nonzero code or null data leaves the previous catalog in place.
                if (r.code == 0 && r.data != null) _uiState.value = _uiState.value.copy(products = r.data.products)
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }

    private suspend fun loadSubscriptions() {
        try {
            val r = appCtx.backendApi.listSubscriptions()
            try {
                if (r.code == 0 && r.data != null) {
                    val subs = r.data.subscriptions
                    _uiState.value = _uiState.value.copy(subscriptions = subs)
                    // Called after the subscriptions are stored, because it reads isPro from the
                    // current state, and that depends on the new list.
                    autoSelectOwnedBundle(subs)
                }
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }

    // For pro members, preselect the owned model plan and host where nothing is selected yet.
    private fun autoSelectOwnedBundle(subs: List<Subscription>) {
        val state = _uiState.value
        // Selections of basic members and non-members are left untouched.
        if (!state.isPro) return
        val active = subs.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
        var selectedModel = state.selectedModelPlanCode
        var selectedHost = state.selectedHostCode
        if (selectedModel.isEmpty()) {
            val ownedMp = active.firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "pro" }
            selectedModel = ownedMp?.product?.code ?: ""
        }
        if (selectedHost.isEmpty()) {
            val ownedHost = active.firstOrNull { it.product?.type == "cloud_host" }
            selectedHost = ownedHost?.product?.code ?: ""
        }
        // Writes only when a value changed, so no identical state is emitted.
        if (selectedModel != state.selectedModelPlanCode || selectedHost != state.selectedHostCode) {
            _uiState.value = _uiState.value.copy(selectedModelPlanCode = selectedModel, selectedHostCode = selectedHost)
        }
    }

    fun toggleTier(key: String) {
        val s = _uiState.value
        // Tapping the open panel closes it, and any other key replaces it.
        _uiState.value = s.copy(openTier = if (s.openTier == key) "" else key)
    }

    fun selectModelPlan(code: String) {
        val s = _uiState.value
        // A pro member can only toggle the plan they already own; any other code is ignored.
        if (s.isPro && code != s.ownedModelPlanCode) return
        // Choosing the already selected code again clears the selection.
        _uiState.value = s.copy(selectedModelPlanCode = if (s.selectedModelPlanCode == code) "" else code)
    }

    fun selectHost(code: String) {
        val s = _uiState.value
        // Same rule as selectModelPlan: a pro member is limited to the host they already own.
        if (s.isPro && code != s.ownedHostCode) return
        _uiState.value = s.copy(selectedHostCode = if (s.selectedHostCode == code) "" else code)
    }

    fun onRenew() {
        val s = _uiState.value
        // Both basic members and non-members renew through the "basic" panel.
        val target = if (s.membershipTier != "pro") "basic" else "pro"
        _uiState.value = s.copy(openTier = if (s.openTier == target) "" else target)
    }

    fun onUpgrade() {
        val s = _uiState.value
        // Pro members open "expand", and everyone else opens "pro". A second call closes the
        // panel, as in toggleTier.
        val target = if (s.membershipTier == "pro") "expand" else "pro"
        _uiState.value = s.copy(openTier = if (s.openTier == target) "" else target)
    }

    fun logout() {
        viewModelScope.launch {
            // This flag is cleared by the reset below, because a default UiState has isLoggingOut
            // false.
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            try { authManager.logout() } catch (_: Exception) {}
            // The state resets to defaults even when logout throws, keeping only the product
            // catalog and the online state, which do not belong to the account.
            _uiState.value = UiState(products = _uiState.value.products, isOnline = _uiState.value.isOnline)
        }
    }
}
