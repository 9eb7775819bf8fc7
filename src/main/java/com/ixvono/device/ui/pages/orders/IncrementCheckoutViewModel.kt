/*
 * Drives checkout for one product bought for a chosen number of months. init stores the code and
 * month cap, then loadProduct picks the matching catalogue entry into UiState, which the UI reads
 * through s. submit proceeds only when a product is loaded and no payment is running: it creates
 * an order, tries payment while ignoring its failures, then passes the order id on.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.Product
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 增值包结算 VM。
 *
 *  - 可选月数范围为 1..maxMonths。
 *  - 创建订单 → 支付（支付失败不影响结果） → 成功后回调订单号。
 */
class IncrementCheckoutViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val productCode: String = "",
        val maxMonths: Int = 1,
        val product: Product? = null,
        val selectedMonths: Int = 1,
        val isPaying: Boolean = false,
        val isLoading: Boolean = true,
        val errorMsg: String? = null
    ) {
        /**
         * Falls back to 0.0 when no product is loaded or priceYuan does not parse, so the total
         * then shows 0.00.
         */
        val monthlyPrice: Double
            get() = product?.priceYuan?.toDoubleOrNull() ?: 0.0
        /**
         * Example: monthlyPrice 12.5 and selectedMonths 3 give "37.50".
         */
        val totalPrice: String
            get() = "%.2f".format(monthlyPrice * selectedMonths)
        val ready: Boolean get() = product != null && selectedMonths in 1..maxMonths
        val typeLabel: String
            get() = when (product?.type) {
                "cloud_disk" -> "云盘扩容"
                "cloud_host" -> "智能体云主机"
                "token_plan" -> "Token 增量包"
                "model_plan" -> "大模型套餐"
                else -> product?.type ?: ""
            }
    }

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    /**
     * A maxMonths of 0 or less becomes 1, and any earlier month choice is reset to 1 before the
     * product is reloaded.
     */
    fun init(productCode: String, maxMonths: Int) {
        _state.value = _state.value.copy(
            productCode = productCode,
            maxMonths = maxMonths.coerceAtLeast(1),
            selectedMonths = 1
        )
        loadProduct()
    }

    private fun loadProduct() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val data = api.listProducts().data
                val products = data?.products.orEmpty()
                // A non-empty list without this code leaves both product and errorMsg null, so the
                // screen stays not ready with no error shown.
                val p = products.firstOrNull { it.code == _state.value.productCode }
                _state.value = _state.value.copy(
                    product = p,
                    isLoading = false,
                    errorMsg = if (products.isEmpty()) "加载失败" else null
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, errorMsg = "加载失败: ${e.message}")
            }
        }
    }

    fun selectMonths(m: Int) {
        // With maxMonths 12, a request of 0 becomes 1 and 20 becomes 12.
        _state.value = _state.value.copy(selectedMonths = m.coerceIn(1, _state.value.maxMonths))
    }

    fun submit(onSuccess: (orderId: String) -> Unit) {
        val st = _state.value
        if (!st.ready || st.isPaying) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isPaying = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val req = CreateOrderReq(
                    productCode = st.productCode,
                    months = st.selectedMonths
                )
                val cr = api.createOrder(req)
                // Only code 0 together with an order counts as created; a missing order id becomes
                // an empty string.
                val orderId = if (cr.code == 0 && cr.data?.order != null) {
                    cr.data.order.id?.toString() ?: ""
                } else {
                    _state.value = _state.value.copy(isPaying = false, errorMsg = cr.message ?: "创建订单失败")
                    return@launch
                }
                // Payment errors are swallowed, so onSuccess runs whether or not payment
                // succeeded, and isPaying stays true, so later submits return early.
                try { api.payOrder(orderId) } catch (_: Exception) {}
                onSuccess(orderId)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isPaying = false, errorMsg = "下单失败: ${e.message}")
            }
        }
    }
}
