/*
 * Two screens wrap the shared QaPanel in a Scaffold with a top app bar, each wiring in its view
 * model's UI state and its generate, save and copy handlers. The state flow is collected so the
 * panel redraws whenever the text, progress or error changes, and the scaffold's inner padding
 * keeps the panel below the bar. The screens differ only in their title and qaType string.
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
fun MinutesScreen(vm: MinutesViewModel = viewModel()) {
    val uiState by vm.uiState.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("会议纪要") }) },
    ) { innerPadding ->
        QaPanel(
            title = "会议纪要",
            qaType = "minutes",
            generatedText = uiState.generatedText,
            isGenerating = uiState.isGenerating,
            onGenerate = vm::generate,
            onSave = vm::save,
            onCopy = vm::copyToClipboard,
            modifier = Modifier.padding(innerPadding),
            error = uiState.error,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(vm: ReviewViewModel = viewModel()) {
    val uiState by vm.uiState.collectAsState()
    Scaffold(
        topBar = { TopAppBar(title = { Text("复盘总结") }) },
    ) { innerPadding ->
        QaPanel(
            title = "复盘总结",
            qaType = "review",
            generatedText = uiState.generatedText,
            isGenerating = uiState.isGenerating,
            onGenerate = vm::generate,
            onSave = vm::save,
            onCopy = vm::copyToClipboard,
            modifier = Modifier.padding(innerPadding),
            error = uiState.error,
        )
    }
}
