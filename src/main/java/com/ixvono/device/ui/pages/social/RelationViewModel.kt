/*
 * Loads a person list and a pro flag, publishing both through one StateFlow of UiState. load
 * fetches persons first, then subscriptions, each step copying the latest state. A failed person
 * fetch sets an error and skips the subscription check, while a failed subscription check keeps
 * the list and leaves isPro false.
 */
package com.ixvono.device.ui.pages.social

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.BackendApi
import com.ixvono.device.data.api.Person
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RelationViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val persons: List<Person> = emptyList(),
        val isLoading: Boolean = true,
        val isPro: Boolean = false,
        val error: String? = null
    )

    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    fun load() {
        viewModelScope.launch {
            // Starts from a fresh UiState, so a repeat call clears earlier persons, errors and
            // isPro.
            _s.value = UiState(isLoading = true)
            val api: BackendApi
            try {
                api = getApplication<IxvonoApp>().backendApi
                val res = api.listPersons()
                val persons = res.data ?: emptyList()
                _s.value = _s.value.copy(persons = persons, isLoading = false)
            } catch (e: Exception) {
                // On failure the state resets to defaults: empty list, loading off, isPro false,
                // with the failure as the error.
                _s.value = UiState(isLoading = false, error = "加载失败: ${e.message?.take(60)}")
                // Returning here means api is only used below once it has been assigned.
                return@launch
            }

            // 异步查询订阅状态（不阻塞人脉列表加载）
            try {
                val subRes = api.listSubscriptions()
                val subscriptions = subRes.data?.subscriptions ?: emptyList()
                // A subscription counts only if it is active, is for cloud_host and has remaining
                // days above zero; a null remainingDays counts as 0, so it never qualifies.
                val isPro = subscriptions.any {
                    it.status == "active" && (it.remainingDays ?: 0) > 0
                        && it.product?.type == "cloud_host"
                }
                _s.value = _s.value.copy(isPro = isPro)
            } catch (_: Exception) { /* 非阻塞：订阅状态查询失败不影响主流程 */ }
        }
    }
}
