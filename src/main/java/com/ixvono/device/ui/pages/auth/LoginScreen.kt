/*
 * Renders the phone-and-code login form from LoginViewModel's uiState and passes every edit and
 * tap straight to the view model; the screen keeps no state of its own. Navigation happens through
 * onLoggedIn once loginSuccess turns true.
 */
package com.ixvono.device.ui.pages.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** 手机号 + 验证码登录；新手机号自动注册 */
@Composable
fun LoginScreen(vm: LoginViewModel = viewModel(), onLoggedIn: () -> Unit = {}) {
    val s by vm.uiState.collectAsState()
    // Keyed on loginSuccess, so the effect reruns only when the flag changes; a true value already
    // present on first composition also triggers onLoggedIn.
    LaunchedEffect(s.loginSuccess) { if (s.loginSuccess) onLoggedIn() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("登录 / 注册", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(s.phone, vm::onPhoneChanged, Modifier.fillMaxWidth(), label = { Text("手机号") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(s.code, vm::onCodeChanged, Modifier.weight(1f), label = { Text("验证码") }, singleLine = true)
            // Disabled while a countdown runs or a request is loading; e.g. countdown 42 shows
            // "42s", and 0 shows the send label again.
            OutlinedButton(onClick = vm::sendCode, enabled = s.countdown == 0 && !s.isLoading) {
                Text(if (s.countdown > 0) "${s.countdown}s" else "发送验证码")
            }
        }
        OutlinedTextField(s.nickname, vm::onNicknameChanged, Modifier.fillMaxWidth(), label = { Text("昵称（新用户，可选）") }, singleLine = true)
        // Disabled while isLoading, so repeated taps cannot call login during a request.
        Button(onClick = vm::login, enabled = !s.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(if (s.isLoading) "请稍候..." else "登录")
        }
        // The error line appears only while error is non-null.
        s.error?.let { Text(it, color = Color(0xFFE53935)) }
    }
}
