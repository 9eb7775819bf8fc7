/*
 * Loads the order list from the app's backend API into one StateFlow and lets the UI pay an order.
 * Both actions run in viewModelScope. pay marks the order through payingId, calls the backend,
 * then calls load, whose fresh state clears payingId.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OrdersViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val orders: List<Order> = emptyList(),
        val isLoading: Boolean = true,
        val payingId: Long? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Builds a new state instead of copying, so earlier orders and errors vanish while
            // loading.
            _state.value = UiState(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val resp = api.listOrders()
                // A non-zero code is the server refusing the list, reported as an error like a
                // failed request rather than shown as no orders.
                _state.value = if (resp.code == 0) UiState(orders = resp.data?.orders ?: emptyList(), isLoading = false)
                    else UiState(isLoading = false, error = "加载失败: ${resp.message ?: resp.code}")
            } catch (e: Exception) {
                // Keeps at most 60 characters of the exception message; a null message yields the
                // text "null".
                _state.value = UiState(isLoading = false, error = "加载失败: ${e.message?.take(60)}")
            }
        }
    }

    fun pay(order: Order) {
        viewModelScope.launch {
            _state.value = _state.value.copy(payingId = order.id)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                // An order with a null id is sent as an empty string.
                api.payOrder(order.id?.toString() ?: "")
                load()
            } catch (_: Exception) {
                // Failure only clears payingId and sets no error, so the current list stays on
                // screen.
                _state.value = _state.value.copy(payingId = null)
            }
        }
    }
}
