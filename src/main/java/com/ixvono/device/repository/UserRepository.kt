/*
 * Manages user sign-in state. It calls the backend for SMS codes, login, registration, profile
 * refresh and logout, then mirrors the result into preferences, the app-wide token cache and the
 * isLoggedIn flow. The backend comes from the api function on each call. sendSmsCode, login,
 * register and refreshMe throw ApiException with code -1 when it returns null, while logout just
 * skips the server call. Call init at start so isLoggedIn reflects a stored token. Successful
 * login or register goes through onAuthSuccess, and logout or a 1004 from refreshMe goes through
 * clearAuth, which resets the same three pieces of state.
 */
package com.ixvono.device.repository

import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.AuthResult
import com.ixvono.device.data.api.BackendApi
import com.ixvono.device.data.api.LoginReq
import com.ixvono.device.data.api.RegisterReq
import com.ixvono.device.data.api.SmsCodeData
import com.ixvono.device.data.api.SmsCodeReq
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.data.prefs.PrefsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UserRepository(
    private val prefs: PrefsManager,
    private val api: () -> BackendApi?,
) {
    /**
     * Starts false until init reads the stored token; only init, onAuthSuccess and clearAuth
     * change it afterwards.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    suspend fun init() {
        _isLoggedIn.value = prefs.getUserToken().isNotEmpty()
    }

    suspend fun getToken(): String? = prefs.getUserToken().ifEmpty { null }

    suspend fun getUserInfo(): UserInfo? {
        // Takes the first value the stored JSON emits; a blank value or JSON that fails to decode
        // both yield null instead of an error.
        return prefs.userInfo.first().takeIf { it.isNotBlank() }
            ?.let {
                try {
                    Json.decodeFromString<UserInfo>(it)
                } catch (e: Exception) {
                    null
                }
            }
    }

    suspend fun sendSmsCode(phone: String, purpose: String = "login"): SmsCodeData? {
        val resp = requireApi().sendSmsCode(SmsCodeReq(phone = phone, purpose = purpose))
        // A nonzero code throws, but a zero code with null data is returned as null, unlike login
        // and register, which throw on missing data.
        if (resp.code != 0) throw ApiException(resp.code, resp.message ?: "sendSmsCode failed")
        return resp.data
    }

    suspend fun login(phone: String, code: String): UserInfo {
        val resp = requireApi().login(LoginReq(phone = phone, code = code))
        if (resp.code != 0 || resp.data == null) {
            throw ApiException(resp.code, resp.message ?: "login failed")
        }
        return onAuthSuccess(resp.data)
    }

    suspend fun register(phone: String, code: String, nickname: String? = null): UserInfo {
        val resp = requireApi().register(RegisterReq(phone = phone, code = code, nickname = nickname))
        if (resp.code != 0 || resp.data == null) {
            throw ApiException(resp.code, resp.message ?: "register failed")
        }
        return onAuthSuccess(resp.data)
    }

    suspend fun refreshMe(): UserInfo {
        val resp = requireApi().me()
        // me() wraps the user in a MeWrapper; a response without a user is treated as a failure and
        // falls through to the error codes below.
        val user = resp.data?.user
        if (resp.code == 0 && user != null) {
            prefs.setUserInfo(Json.encodeToString(user))
            return user
        }
        // 1004: the server rejected the token, so local auth is dropped
        if (resp.code == 1004) {
            clearAuth()
            throw ApiException(resp.code, "token expired")
        }
        throw ApiException(resp.code, resp.message ?: "me failed")
    }

    suspend fun logout() {
        api()?.let { backend ->
            // A failed server logout is ignored; local auth is cleared regardless
            try {
                backend.logout()
            } catch (e: Exception) {
            }
        }
        clearAuth()
    }

    suspend fun clearAuth() {
        prefs.clearUser()
        IxvonoApp.instance.tokenCache = null
        _isLoggedIn.value = false
    }

    /**
     * The token is stored and cached before the flag turns true, so a collector reacting to
     * isLoggedIn already finds the token in place.
     */
    private suspend fun onAuthSuccess(authResult: AuthResult): UserInfo {
        prefs.setUserToken(authResult.token)
        IxvonoApp.instance.tokenCache = authResult.token
        authResult.user?.let { prefs.setUserInfo(Json.encodeToString(it)) }
        _isLoggedIn.value = true
        // A result without a user still counts as logged in: the stored user info is left
        // unchanged and an empty UserInfo is returned.
        return authResult.user ?: UserInfo()
    }

    private fun requireApi(): BackendApi = api() ?: throw ApiException(-1, "API not initialized")
}
