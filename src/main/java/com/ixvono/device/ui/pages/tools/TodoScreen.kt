/*
 * Shows the to-do tool screen: a top app bar above a shared QaPanel, which receives the to-do view
 * model's state and its generate, save and copy actions.
 */
package com.ixvono.device.ui.pages.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodoScreen(vm: TodoViewModel = viewModel()) {
    // collectAsState recomposes this screen whenever the view model replaces its UiState, so the
    // loading, result and error states all reach the panel through this one value.
    val state by vm.uiState.collectAsState()
    // The scaffold's inner padding p becomes the panel's modifier, which keeps its content clear
    // of the top bar.
    Scaffold(topBar = { TopAppBar(title = { Text("待办事项") }) }) { p ->
        QaPanel("待办事项", "todo", state.generatedText, state.isGenerating,
            onGenerate = vm::generate, onSave = vm::save, onCopy = vm::copyToClipboard,
            modifier = Modifier.padding(p), error = state.error)
    }
}
