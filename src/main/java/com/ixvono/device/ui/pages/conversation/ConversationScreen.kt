/*
 * Renders the AI chat screen from ConversationViewModel's uiState and routes every control to a
 * view-model method: sending text, choosing the AI type, voice input, read-aloud, meeting and
 * realtime toggles, file picking and clearing. The message list shows finished messages, then the
 * growing streaming reply, or a thinking line when loading has started but no text has arrived. A
 * system content picker hands the chosen Uri with the current context to onFilePicked.
 */
package com.ixvono.device.ui.pages.conversation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixvono.device.service.AiService

/** AI 对话：流式回复、今日转写、语音、朗读、会议模式、图片/文件 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(vm: ConversationViewModel = viewModel()) {
    val s by vm.uiState.collectAsState()
    val context = LocalContext.current
    // Cancelling the picker yields null, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.onFilePicked(context, uri)
    }
    Scaffold(topBar = { TopAppBar(title = { Text("AI 对话") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("今日转写 ${s.todayTranscriptCount} 条 · 吊坠${if (s.bleConnected) "已连接" else "未连接"}", color = Color.Gray, fontSize = 12.sp)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chips are drawn with selected = false, so none appears selected; tapping one
                // passes its entry to setAiType.
                AiService.Type.entries.forEach { t -> FilterChip(selected = false, onClick = { vm.setAiType(t) }, label = { Text(t.name) }) }
                OutlinedButton(onClick = vm::toggleRecording) {
                    // The when covers all three RecordState values, so a new state needs its own
                    // label here.
                    Text(when (s.recordState) {
                        ConversationViewModel.RecordState.RECORDING -> "停止录音"
                        ConversationViewModel.RecordState.TRANSCRIBING -> "转写中..."
                        ConversationViewModel.RecordState.IDLE -> "语音"
                    })
                }
                // One button toggles read-aloud: it stops while playing, otherwise it speaks the
                // last reply.
                OutlinedButton(onClick = { if (s.ttsPlaying) vm.stopTts() else vm.speakLastReply() }) { Text(if (s.ttsPlaying) "停止朗读" else "朗读") }
                OutlinedButton(onClick = vm::toggleMeetingMode) { Text(if (s.meetingActive) "结束会议" else "会议模式") }
                OutlinedButton(onClick = vm::toggleRealtime) { Text(if (s.realtimeActive) "结束实时" else "实时对话") }
                OutlinedButton(onClick = { picker.launch("*/*") }) { Text("图片/文件") }
                OutlinedButton(onClick = vm::clearConversation) { Text("清空") }
            }
            s.error?.let { err ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(err, color = Color(0xFFE53935), modifier = Modifier.weight(1f))
                    TextButton(onClick = vm::dismissError) { Text("知道了") }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The key joins id and role, so a user message and an AI reply with the same id
                // stay distinct; two items with equal id and role would share a key, which
                // LazyColumn rejects.
                items(s.messages, key = { it.id.toString() + it.role }) { m ->
                    Text((if (m.role == ConversationViewModel.Role.USER) "我: " else "AI: ") + m.text)
                }
                // The partial reply is drawn after the finished messages while streamingText is
                // non-empty.
                if (s.streamingText.isNotEmpty()) item { Text("AI: ${s.streamingText}", color = Color.DarkGray) }
                // The thinking line shows only between the start of loading and the first streamed
                // text.
                if (s.isLoading && s.streamingText.isEmpty()) item { Text("AI 思考中...", color = Color.Gray) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(s.inputText, vm::onInputChanged, Modifier.weight(1f), placeholder = { Text("输入消息") })
                // Send is disabled while loading; the text field stays editable.
                Button(onClick = vm::sendMessage, enabled = !s.isLoading) { Text("发送") }
            }
        }
    }
}
