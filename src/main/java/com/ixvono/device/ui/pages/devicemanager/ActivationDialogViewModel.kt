/*
 * Keeps the activation dialog's state in one StateFlow and runs one activation request against the
 * backend. init stores the device id and type, updateCode cleans up the typed code, and activate
 * sends them while moving a three-step progress list forward, with a fixed 400 ms pause before and
 * after the call. Every outcome ends with isActivating false: success stores the result, while a
 * failure stores a message and clears all steps. reset returns to the defaults but keeps the
 * device id.
 */
package com.ixvono.device.ui.pages.devicemanager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.ActivateReq
import com.ixvono.device.data.api.ActivateResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * 激活弹窗 ViewModel
 */
class ActivationDialogViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * stepDone matches stepLabels index by index; activate only ever sets it to all false,
     * true-false-false, true-true-false or all true.
     */
    data class State(
        val deviceId: String = "",
        val activationCode: String = "",
        val isActivating: Boolean = false,
        val result: ActivateResult? = null,
        val errorMsg: String? = null,
        // 三段式阶段标签
        val stepLabels: List<String> = listOf("产品激活", "千问5M Token 到账", "完成"),
        // 每段是否完成（前端假进度）
        val stepDone: List<Boolean> = listOf(false, false, false),
    )

    private val _s = MutableStateFlow(State())
    val s: StateFlow<State> = _s

    /**
     * deviceType is kept outside State, so reset leaves it in place and collectors of s never see
     * it.
     */
    private var deviceType: String = ""

    fun init(deviceId: String, type: String) {
        _s.value = _s.value.copy(deviceId = deviceId)
        this.deviceType = type
    }

    /** 激活码输入：最多 10 位，自动大写 */
    fun updateCode(v: String) {
        // Uppercases before cutting to 10 characters, so "abcdefghijkl" becomes "ABCDEFGHIJ".
        val cleaned = v.uppercase().take(10)
        _s.value = _s.value.copy(activationCode = cleaned)
    }

    fun activate() {
        val st = _s.value
        // The snapshot st supplies the id and code for the request, so edits made during the first
        // delay are not sent.
        if (st.activationCode.isBlank() || st.isActivating) return
        viewModelScope.launch {
            // 开始：标记第 1 段
            _s.value = _s.value.copy(
                isActivating = true,
                errorMsg = null,
                stepDone = listOf(true, false, false)
            )

            // 让进度条动起来，避免瞬间跳变
            delay(400)

            try {
                val resp = getApplication<IxvonoApp>().backendApi.activateDevice(
                    ActivateReq(st.deviceId, st.activationCode.trim(), deviceType)
                )
                // 第 2 段完成
                _s.value = _s.value.copy(stepDone = listOf(true, true, false))
                delay(400)

                // A code of 0 alone is not treated as success; data must also be present,
                // otherwise the failure branch runs with the server message or the fallback text.
                if (resp.code == 0 && resp.data != null) {
                    // 第 3 段也完成
                    _s.value = _s.value.copy(
                        isActivating = false,
                        result = resp.data,
                        stepDone = listOf(true, true, true)
                    )
                } else {
                    _s.value = _s.value.copy(
                        isActivating = false,
                        errorMsg = resp.message ?: "激活失败",
                        stepDone = listOf(false, false, false)
                    )
                }
            } catch (e: HttpException) {
                // Reads the "message" field of the error body; a missing body, a missing field or
                // a parse error falls back to the status text, for example "请求失败(404)".
                val msg = try {
                    val json = e.response()?.errorBody()?.string()
                    if (json != null) {
                        val parsed = Json { ignoreUnknownKeys = true }.parseToJsonElement(json)
                        parsed.jsonObject["message"]?.let { it.jsonPrimitive.content }
                    } else null
                } catch (_: Exception) { null } ?: "请求失败(${e.code()})"
                _s.value = _s.value.copy(
                    isActivating = false,
                    errorMsg = msg,
                    stepDone = listOf(false, false, false)
                )
            } catch (e: Exception) {
                _s.value = _s.value.copy(
                    isActivating = false,
                    errorMsg = e.message ?: "激活失败",
                    stepDone = listOf(false, false, false)
                )
            }
        }
    }

    fun reset() {
        // Builds a fresh default State, which clears the code, result, error and steps but carries
        // over the device id.
        _s.value = State(deviceId = _s.value.deviceId)
    }
}
