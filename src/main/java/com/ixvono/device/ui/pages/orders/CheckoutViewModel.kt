/*
 * Holds the checkout screen state for one bundle made of a model product and a host product. It
 * looks both up in the backend product list, lets the screen choose a billing period and places
 * one combined order. init must run first, because it stores the two codes and then starts the
 * load. submit does nothing until both products have been found. All state sits in one StateFlow
 * of UiState, replaced through copy on each change, and every price figure is recomputed from that
 * state when read.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.BundleOrderReq
import com.ixvono.device.data.api.Product
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CheckoutViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val modelCode:      String        = "",
        val hostCode:       String        = "",
        val modelProduct:   Product?      = null,
        val hostProduct:    Product?      = null,
        val period:         String        = "monthly",
        val isPaying:       Boolean       = false,
        val isLoading:      Boolean       = true,
        val errorMsg:       String?       = null,
    ) {
        /**
         * An unknown period key falls back to the first entry of PERIODS rather than failing.
         */
        val cfg get() = PERIODS.firstOrNull { it.key == period } ?: PERIODS[0]
        /**
         * A missing or unparseable price counts as 0.0, so the totals still format instead of
         * throwing.
         */
        val modelMonthly get() = modelProduct?.priceYuan?.toDoubleOrNull() ?: 0.0
        val hostMonthly  get() = hostProduct?.priceYuan?.toDoubleOrNull()  ?: 0.0
        /**
         * If the price is "30.00", months is 3 and rate is 0.9, this gives 30 × 3 × 0.9 = "81.00".
         */
        val modelDiscounted get() = "%.2f".format(modelMonthly * cfg.months * cfg.rate)
        val hostDiscounted  get() = "%.2f".format(hostMonthly  * cfg.months * cfg.rate)
        val originalTotal get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months)
        val finalTotal    get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months * cfg.rate)
        val saved         get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months * (1 - cfg.rate))
        /**
         * Any key other than monthly or quarterly maps to 365 days.
         */
        val periodDays get() = when (cfg.key) { "monthly" -> 30; "quarterly" -> 90; else -> 365 }
        val ready get() = modelProduct != null && hostProduct != null
    }

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    fun init(modelCode: String, hostCode: String) {
        _state.value = _state.value.copy(modelCode = modelCode, hostCode = hostCode)
        loadProducts()
    }

    private fun loadProducts() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val data = api.listProducts().data?.products ?: emptyList()
                // If a code is absent from a non-empty list, that product stays null and ready
                // stays false, but no errorMsg is set.
                val mp = data.firstOrNull { it.code == _state.value.modelCode }
                val hp = data.firstOrNull { it.code == _state.value.hostCode }
                _state.value = _state.value.copy(modelProduct = mp, hostProduct = hp, isLoading = false, errorMsg = if (data.isEmpty()) "加载失败" else null)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, errorMsg = "加载失败: ${e.message}")
            }
        }
    }

    fun selectPeriod(key: String) {
        _state.value = _state.value.copy(period = key)
    }

    fun submit(onSuccess: (orderId: String) -> Unit) {
        // The request uses this snapshot's codes and period, even if the period changes while the
        // request is in flight.
        val s = _state.value
        if (!s.ready || s.isPaying) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isPaying = true)
            try {
                val resp = getApplication<IxvonoApp>().backendApi.createBundleOrder(
                    BundleOrderReq(s.modelCode, s.hostCode, s.period)
                )
                if (resp.code == 0 && resp.data?.order != null) {
                    // isPaying is left true on success, so later submits return early, and a null
                    // id is passed as an empty string.
                    onSuccess(resp.data.order.id?.toString() ?: "")
                } else {
                    // A non-zero code or a missing order shows the server message, or a fallback
                    // text when the server sends none.
                    _state.value = _state.value.copy(isPaying = false, errorMsg = resp.message ?: "下单失败")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(isPaying = false, errorMsg = "支付失败: ${e.message}")
            }
        }
    }
}
