/*
 * Builds the device management page: one card each for the pendant and the glasses, buttons for
 * the data center and power diagnostics, and an activation dialog. DeviceManagerScreen reads one
 * state object from DeviceManagerViewModel. It hands that state's fields and method references
 * down to the stateless DeviceCard, so every connect, disconnect and sync action goes back to the
 * ViewModel. The activation dialog is toggled by a local flag and uses its own ViewModel. That
 * ViewModel is initialised with the pendant's last connected address, read from the application
 * object.
 */
package com.ixvono.device.ui.pages.devicemanager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.IxvonoApp

/** 设备管理：吊坠与眼镜的连接、同步；耗电诊断与设备激活入口 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceManagerScreen(vm: DeviceManagerViewModel = viewModel(), onNavigate: (String) -> Unit = {}) {
    // The delegated value is replaced each time uiState emits, and that triggers recomposition of
    // the whole screen.
    val s by vm.uiState.collectAsState()
    // Dialog visibility exists only in composition; remember keeps it across recompositions, and
    // it is lost when the screen leaves composition.
    var showActivation by remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { Text("设备管理") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With esp32Connected true and esp32Name "P1", the status line reads "已连接 · P1"; the
            // sync button opens startSync on the ViewModel.
            DeviceCard("录音吊坠", s.esp32Connected, s.esp32Connecting, s.esp32Name, vm::toggleEsp32, "同步录音", vm::startSync)
            DeviceCard("智能眼镜", s.glassConnected, s.glassConnecting, s.glassName, vm::toggleGlass, "同步照片", vm::glassWifiSync)
            // goDataCenter is called before navigating, so the ViewModel acts before the route
            // "data_center" is requested.
            OutlinedButton(onClick = { vm.goDataCenter(); onNavigate("data_center") }, modifier = Modifier.fillMaxWidth()) { Text("数据中心") }
            OutlinedButton(onClick = { onNavigate("power_diagnostics") }, modifier = Modifier.fillMaxWidth()) { Text("耗电诊断") }
            OutlinedButton(onClick = { showActivation = true }, modifier = Modifier.fillMaxWidth()) { Text("激活设备") }
        }
    }
    // The dialog is composed only while the flag is true; its dismiss request and its close button
    // both clear the flag, which removes it.
    if (showActivation) ActivationDialog(onDismiss = { showActivation = false })
}

@Composable
private fun DeviceCard(
    title: String, connected: Boolean, connecting: Boolean, name: String?,
    onToggle: () -> Unit, syncLabel: String, onSync: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            // Connected takes priority over connecting, so a card reporting both shows as
            // connected; a null name drops the " · name" suffix and leaves just "已连接".
            Text(when { connected -> "已连接${name?.let { " · $it" } ?: ""}"; connecting -> "连接中..."; else -> "未连接" }, color = Color.Gray)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onToggle) { Text(if (connected) "断开" else "连接") }
                // Sync stays disabled until the card is connected, so the sync callbacks cannot be
                // triggered from a disconnected card here.
                OutlinedButton(onClick = onSync, enabled = connected) { Text(syncLabel) }
            }
        }
    }
}

/** 设备激活弹窗：输入激活码，三段进度，结果或错误 */
@Composable
fun ActivationDialog(vm: ActivationDialogViewModel = viewModel(), onDismiss: () -> Unit) {
    val s by vm.s.collectAsState()
    val app = LocalContext.current.applicationContext as IxvonoApp
    // Keyed on Unit, init runs once each time the dialog enters composition, not on every
    // recomposition. A null address is passed as an empty string, and the device type is fixed to
    // "esp32".
    LaunchedEffect(Unit) { vm.init(app.esp32Ble.lastConnectedAddress ?: "", "esp32") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("激活设备") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("设备: ${s.deviceId.ifEmpty { "未连接" }}", color = Color.Gray)
                OutlinedTextField(s.activationCode, vm::updateCode, label = { Text("激活码") }, singleLine = true)
                // stepDone is indexed by the position of each label, so it must have at least as
                // many entries as stepLabels; a done step gets a check mark, the others an open
                // circle.
                s.stepLabels.forEachIndexed { i, label -> Text((if (s.stepDone[i]) "✓ " else "○ ") + label) }
                s.errorMsg?.let { Text(it, color = Color(0xFFE53935)) }
                // Either granted or keyAssigned counts as success; a result with both false still
                // tells the user the request was submitted.
                s.result?.let { Text(if (it.granted || it.keyAssigned) "激活成功" else "已提交激活") }
            }
        },
        confirmButton = { TextButton(onClick = vm::activate, enabled = !s.isActivating) { Text(if (s.isActivating) "激活中..." else "激活") } },
        dismissButton = {
            Row {
                // Reset is handled entirely by the ViewModel and leaves the dialog open; only the
                // close button calls onDismiss.
                TextButton(onClick = vm::reset) { Text("重置") }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        },
    )
}
