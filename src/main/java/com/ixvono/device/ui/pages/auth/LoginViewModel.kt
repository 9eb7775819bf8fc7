/*
 * Holds the login screen's state in one StateFlow of UiState and runs SMS sign-in through
 * AuthManager. The input handlers clean phone, code and nickname and clear any error. sendCode
 * asks for a code, may fill it in, and then runs a 60-second countdown in the same coroutine.
 * login tries AuthManager.login and falls back to register when the account is reported missing.
 * API and network failures become Chinese text in error and are not thrown on.
 */
package com.ixvono.device.ui.pages.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.repository.ApiException
import com.ixvono.device.service.AuthManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Cast fails on first use unless the Application is a IxvonoApp; lazy defers it until init
     * runs.
     */
    private val authManager by lazy { AuthManager((app as IxvonoApp).userRepo) }

    /**
     * One immutable snapshot of the screen; every change copies it inside update.
     */
    data class UiState(
        val phone: String = "",
        val code: String = "",
        val nickname: String = "",
        val countdown: Int = 0,
        val isLoading: Boolean = false,
        val error: String? = null,
        val devCode: String? = null,   // 发送接口返回的验证码（自动填入）
        val loginSuccess: Boolean = false,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        /**
         * Runs once for each ViewModel in its own coroutine.
         */
        viewModelScope.launch { authManager.init() }
    }

    fun onPhoneChanged(phone: String) {
        // Keeps only digits, at most 11, so "138-0013-8000-9" becomes "13800138000".
        _uiState.update { it.copy(phone = phone.filter { c -> c.isDigit() }.take(11), error = null) }
    }

    fun onCodeChanged(code: String) {
        _uiState.update { it.copy(code = code.filter { c -> c.isDigit() }.take(6), error = null) }
    }

    fun onNicknameChanged(nickname: String) {
        _uiState.update { it.copy(nickname = nickname.take(20), error = null) }
    }

    fun sendCode() {
        val phone = _uiState.value.phone
        if (phone.length != 11) {
            _uiState.update { it.copy(error = "请输入正确的手机号") }
            return
        }
        // A positive countdown blocks a repeat send until the counter reaches 0.
        if (_uiState.value.countdown > 0) return  // 倒计时期间不重复发送

        viewModelScope.launch {
            // Clears devCode first, so a stale code is not shown if this request fails.
            _uiState.update { it.copy(isLoading = true, error = null, devCode = null) }
            try {
                // A non-null result is copied into code, with a notice in error; with null, any
                // code the user typed stays.
                val devCode = authManager.sendSmsCode(phone)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        countdown = 60,
                        devCode = devCode,
                        // 返回了验证码时自动填入
                        code = devCode ?: it.code,
                        error = if (devCode != null) "验证码已自动填入" else null
                    )
                }
                // Suspends here for about 60 seconds, so this coroutine outlives the request
                // itself.
                startCountdown()
            } catch (e: ApiException) {
                _uiState.update { it.copy(isLoading = false, error = e.message?.take(80) ?: "发送失败") }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = when {
                            // The status is found only by matching the message text, not by a
                            // typed field.
                            msg.contains("429") -> "请求过于频繁，请60秒后重试"
                            msg.contains("Unable to resolve host") || msg.contains("Failed to connect") ->
                                "无法连接服务器，请确认后端已启动且手机在同一WiFi"
                            else -> "发送失败: ${msg.take(60)}"
                        }
                    )
                }
            }
        }
    }

    fun login() {
        // This snapshot is what the request uses; edits made after the launch are not sent.
        val s = _uiState.value
        if (s.phone.length != 11) {
            _uiState.update { it.copy(error = "请输入正确的手机号") }; return
        }
        if (s.code.length < 4) {
            _uiState.update { it.copy(error = "请输入验证码") }; return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // 先尝试登录；用户不存在则自动注册
                try {
                    authManager.login(s.phone, s.code)
                } catch (e: ApiException) {
                    // Error code 1004 or a message containing "不存在" leads to registration. Any
                    // other ApiException is thrown on to the outer handler. A blank nickname is
                    // sent as null.
                    if (e.code == 1004 || e.message?.contains("不存在") == true) {
                        authManager.register(s.phone, s.code, s.nickname.takeIf { it.isNotBlank() })
                    } else throw e
                }
                _uiState.update { it.copy(isLoading = false, loginSuccess = true) }
            } catch (e: ApiException) {
                val msg = e.message ?: ""
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = when {
                            msg.contains("验证码") -> "验证码错误或已过期"
                            // Matches "1003" in the message text, not in e.code.
                            msg.contains("1003") -> "请求过于频繁，请稍后再试"
                            else -> msg.take(80).ifEmpty { "登录失败" }
                        }
                    )
                }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = when {
                            msg.contains("Unable to resolve host") || msg.contains("Failed to connect") ->
                                "无法连接服务器，请确认后端已启动"
                            else -> "网络错误: ${msg.take(60)}"
                        }
                    )
                }
            }
        }
    }

    // 每秒递减，结束时归零以便重新发送
    private suspend fun startCountdown() {
        // sendCode has already set countdown to 60. Each pass waits one second and writes i - 1,
        // giving 59, 58 … 0 after 60 seconds.
        for (i in 60 downTo 1) {
            delay(1000)
            _uiState.update { it.copy(countdown = i - 1) }
        }
    }
}
