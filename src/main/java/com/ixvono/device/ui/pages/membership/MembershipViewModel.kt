/*
 * Backs a membership screen by loading products and subscriptions from the backend API into one
 * StateFlow, and by creating and then paying an order for a chosen product code. Loading starts at
 * construction and can be run again, and each run replaces the whole state rather than merging
 * into it.
 */
package com.ixvono.device.ui.pages.membership

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.Subscription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MembershipViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val products: List<Product> = emptyList(),
        val subscriptions: List<Subscription> = emptyList(),
        val isLoading: Boolean = true,
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Resets to a fresh loading state, so products from an earlier load are cleared until
            // the new results arrive.
            _state.value = UiState(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val pRes = api.listProducts()
                // Subscriptions are optional; a failure here still shows the products
                val sRes = try { api.listSubscriptions() } catch (e: Exception) { null }

                _state.value = UiState(
                    products = pRes.data?.products.orEmpty(),
                    subscriptions = sRes?.data?.subscriptions.orEmpty(),
                    isLoading = false,
                )
            } catch (e: Exception) {
                // If listing products fails, both lists are left empty with loading off, which
                // looks the same as an empty catalogue.
                _state.value = UiState(isLoading = false)
            }
        }
    }

    fun createOrderAndPay(productCode: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val r = api.createOrder(CreateOrderReq(productCode))
                // A nonzero code ends the call without calling onSuccess, and so does any
                // exception, which the outer catch swallows.
                if (r.code != 0) return@launch
                val order = r.data?.order ?: return@launch
                // A missing id becomes an empty string, which is still passed to payOrder and
                // onSuccess.
                val orderId = order.id?.toString() ?: ""

                // Try to pay the order
                try { api.payOrder(orderId) } catch (e: Exception) { /* a failed payment still reports the created order */ }

                onSuccess(orderId)
            } catch (e: Exception) {}
        }
    }
}
