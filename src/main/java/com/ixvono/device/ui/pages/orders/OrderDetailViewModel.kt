/*
 * Holds the state of an order detail screen and fills it from the backend API found on the
 * application object. The load and refresh methods both run fetchAll and differ only in which flag
 * they raise and clear. fetchAll reads the order, its progress and the WeChat QR data, then starts
 * a 5-second progress poll while the status is deploying or pending. Each update copies the single
 * UiState exposed through the StateFlow.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Order
import com.ixvono.device.data.api.ProgressStep
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OrderDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * isLoading starts true, so state reads as loading until the first load finishes; refresh
     * toggles isRefreshing instead.
     */
    data class UiState(
        val order: Order? = null,
        val steps: List<ProgressStep> = emptyList(),
        val progressMsg: String = "",
        val progressStatus: String? = null,
        val wechatQrUrl: String? = null,
        val wechatBound: Boolean = false,
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    /**
     * At most one poll runs, because startPolling cancels any stored job before replacing it.
     */
    private var pollJob: Job? = null

    fun load(orderId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            fetchAll(orderId)
            // Reached even on failure, since fetchAll swallows its own exceptions.
            _state.value = _state.value.copy(isLoading = false)
        }
    }

    fun refresh(orderId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isRefreshing = true)
            fetchAll(orderId)
            _state.value = _state.value.copy(isRefreshing = false)
        }
    }

    /** 启动轮询（5s 间隔），直到状态不再是 deploying/pending 时停止 */
    fun startPolling(orderId: String) {
        stopPolling()
        pollJob = viewModelScope.launch {
            // The delay comes first, so the first poll request is sent 5 s after start, not right
            // after fetchAll's own progress read.
            while (isActive) {
                delay(5_000)
                try {
                    val api = getApplication<IxvonoApp>().backendApi
                    val pResp = api.getOrderProgress(orderId)
                    val prog = pResp.data
                    if (prog != null) {
                        // For example, "failed" updates the steps, skips the QR load and stops
                        // polling, while a null data leaves both state and loop unchanged.
                        val inDeploy = prog.status == "deploying" || prog.status == "pending"
                        _state.value = _state.value.copy(
                            steps = prog.steps ?: emptyList(),
                            progressMsg = prog.message ?: "",
                            progressStatus = prog.status
                        )
                        if (!inDeploy) {
                            // The QR code is loaded before the loop cancels its own job, since a
                            // request made after the cancel would fail at once.
                            if (prog.status == "deployed") {
                                loadWechatQr()
                            }
                            // This cancels the running job itself; the loop then exits at its next
                            // isActive check.
                            stopPolling()
                        }
                    }
                } catch (_: Exception) { /* retry next tick */ }
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun fetchAll(orderId: String) {
        try {
            val api = getApplication<IxvonoApp>().backendApi
            val oResp = api.getOrder(orderId)
            val order = oResp.data?.order

            // A progress failure is caught on its own, so the order still shows with empty steps,
            // a null status and no poll.
            val pResp = try { api.getOrderProgress(orderId) } catch (_: Exception) { null }
            val prog = pResp?.data
            val steps = prog?.steps ?: emptyList()
            val status = prog?.status
            val needPoll = status == "deploying" || status == "pending"

            _state.value = _state.value.copy(
                order = order,
                steps = steps,
                progressMsg = prog?.message ?: "",
                progressStatus = status
            )

            loadWechatQr()   // 任何状态都尝试拉二维码

            // A refresh during polling restarts the poll, resetting its 5 s wait.
            if (needPoll) startPolling(orderId)
        } catch (_: Exception) {
            // 静默失败
        }
    }

    private suspend fun loadWechatQr() {
        try {
            val api = getApplication<IxvonoApp>().backendApi
            // A response without data keeps the earlier QR fields.
            val qr = api.getWechatQr().data ?: return
            _state.value = _state.value.copy(
                wechatQrUrl = qr.wechatQrUrl,
                wechatBound = qr.wechatBound
            )
        } catch (_: Exception) { /* ignore */ }
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
