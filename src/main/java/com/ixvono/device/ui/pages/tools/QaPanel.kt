/*
 * Renders a shared tool panel that generates text from today's transcripts and lets the user save
 * or copy it. All state and actions come in as parameters. The panel only decides what is enabled
 * and what placeholder to show.
 */
package com.ixvono.device.ui.pages.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 工具页面板：根据今日转写生成 [title]，可保存为笔记或复制。
 * qaType 与对应 ViewModel 的 qaType 一致。
 */
@Composable
fun QaPanel(
    title: String,
    qaType: String,
    generatedText: String,
    isGenerating: Boolean,
    onGenerate: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
) {
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The generate button is disabled while generating, so a new request cannot start until
        // the current one ends.
        Button(onClick = onGenerate, enabled = !isGenerating, modifier = Modifier.fillMaxWidth()) {
            Text(if (isGenerating) "生成中..." else "生成$title")
        }
        if (isGenerating) CircularProgressIndicator()
        error?.let { Text(it, color = Color(0xFFE53935)) }
        // weight(1f) makes the scrolling text area fill the remaining height, which keeps the
        // action buttons at the bottom.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The grey placeholder appears only for an empty string, so whitespace-only text is
            // shown as-is in the default colour.
            Text(generatedText.ifEmpty { "点击上方按钮，根据今日录音转写生成$title" },
                color = if (generatedText.isEmpty()) Color.Gray else Color.Unspecified)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Save and copy need non-blank text, so whitespace-only output keeps both disabled
            // even though it is displayed.
            OutlinedButton(onClick = onSave, enabled = generatedText.isNotBlank()) { Text("保存笔记") }
            OutlinedButton(onClick = onCopy, enabled = generatedText.isNotBlank()) { Text("复制") }
        }
    }
}
