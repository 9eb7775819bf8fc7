/*
 * Tracks whether the user is signed in and caches their profile, passing all network and token
 * work to UserRepository. init reads a stored token at startup. login and register set the state
 * on success, while logout and onAuthError clear both the cache and the flag, so observers of
 * isLoggedIn see each change.
 */
package com.ixvono.device.service

import android.util.Log

import com.ixvono.device.data.api.SmsCodeData
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.repository.ApiException
import com.ixvono.device.repository.UserRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthManager(private val userRepo: UserRepository) {
    companion object {
        const val TAG = "AuthManager"
    }

    /**
     * Only this class writes this backing flow; callers observe the read-only view below.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    var cachedUser: UserInfo? = null
        private set

    suspend fun init() {
        val token = userRepo.getToken()
        // A stored token alone counts as logged in, even before the profile fetch below succeeds,
        // or if it fails.
        _isLoggedIn.value = token != null
        if (token != null) {
            try {
                cachedUser = userRepo.getUserInfo()
            } catch (_: Exception) {
                // Fetching the user failed; isLoggedIn stays true.
            }
        }
    }

    fun isLoggedInSync(): Boolean = _isLoggedIn.value

    /** Request SMS OTP. Returns devCode if the server sent one. */
    suspend fun sendSmsCode(phone: String): String? {
        val result: SmsCodeData? = userRepo.sendSmsCode(phone)
        val devCode = result?.devCode
        // Logs the code only when it is non-empty; null and empty values are still returned
        // unchanged.
        if (!devCode.isNullOrEmpty()) {
            Log.i(TAG, "devCode for $phone: $devCode")
        }
        return devCode
    }

    /** Login with phone + code, returns user info. */
    @Throws(ApiException::class)
    suspend fun login(phone: String, code: String): UserInfo {
        // If the repository throws, neither cachedUser nor the login flag changes.
        val user = userRepo.login(phone, code)
        cachedUser = user
        _isLoggedIn.value = true
        Log.i(TAG, "login success: ${user.phone}")
        return user
    }

    /** Register and mark as logged in, returns user info. */
    suspend fun register(phone: String, code: String, nickname: String? = null): UserInfo {
        val user = userRepo.register(phone, code, nickname)
        cachedUser = user
        _isLoggedIn.value = true
        Log.i(TAG, "register success: ${user.phone}")
        return user
    }

    /** Refresh cached user info. */
    suspend fun refreshMe(): UserInfo {
        // Unlike login, this leaves isLoggedIn untouched.
        val user = userRepo.refreshMe()
        cachedUser = user
        return user
    }

    /** Log out and clear auth state. */
    suspend fun logout() {
        userRepo.logout()
        cachedUser = null
        _isLoggedIn.value = false
        Log.i(TAG, "logout")
    }

    /**
     * 认证失败时清除登录状态。
     */
    suspend fun onAuthError() {
        // Same state reset as logout, but skips the repository logout call.
        userRepo.clearAuth()
        cachedUser = null
        _isLoggedIn.value = false
    }
}
