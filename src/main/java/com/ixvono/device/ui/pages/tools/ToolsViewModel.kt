/*
 * Backs an AI tool screen with a single UiState flow. generate builds a prompt from today's
 * transcript context according to qaType, asks the AI service, and publishes either the reply or
 * an error. save and copyToClipboard then read the text the last generate left in that state.
 * Subclasses change only qaType.
 */
package com.ixvono.device.ui.pages.tools

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.NoteEntity
import com.ixvono.device.service.AiService
import com.ixvono.device.service.ChatMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

open class ToolsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws unless the application class is IxvonoApp.
     */
    protected val appCtx = app as IxvonoApp
    /**
     * The service is created on first use and shares the app's transcript repository.
     */
    protected val aiService by lazy { AiService(appCtx.transcriptRepo) }

    data class UiState(val generatedText: String = "", val isGenerating: Boolean = false, val error: String? = null)
    protected val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** 子类通过重写此字段指定 prompt 模板 */
    protected open val qaType = "todo"

    open fun generate() {
        viewModelScope.launch {
            // Each run starts from a fresh UiState, which clears the earlier text and error while
            // the request is in flight.
            _uiState.value = UiState(isGenerating = true)
            try {
                val context = appCtx.transcriptRepo.buildTodayContextString()
                // A qaType with no matching branch sends the raw context with no instruction.
                val prompt = when (qaType) {
                    "minutes" -> "以下是用户今日的录音转写，请生成结构化的会议纪要（含参会人、讨论要点、决议）：\n$context"
                    "todo" -> "以下是用户今日的录音转写，请从中提取所有待办事项，整理成清晰的清单格式：\n$context"
                    "review" -> "以下是用户今日的录音转写，请生成复盘总结（含已完成事项、待改进点、下一步计划）：\n$context"
                    else -> context
                }
                val result = aiService.chat(listOf(ChatMessage("user", prompt)), AiService.Type.QWEN)
                // A blank reply or the literal "无回复" becomes a hint shown as the error, so save()
                // finds no text and stores no note.
                _uiState.value = if (result.isNotEmpty() && result != "无回复")
                    UiState(generatedText = result)
                else UiState(error = "AI 返回空内容，请确认今日已有录音转写")
            } catch (e: Exception) { _uiState.value = UiState(error = "生成失败: ${e.message?.take(80)}") }
        }
    }

    open fun save() {
        viewModelScope.launch {
            val text = _uiState.value.generatedText
            // Blank text means there was no successful generation, so nothing is inserted; the
            // note's type and title both take qaType.
            if (text.isBlank()) return@launch
            appCtx.database.noteDao().insert(NoteEntity(
                type = qaType, title = qaType, content = text,
                createdAt = System.currentTimeMillis()))
        }
    }

    fun copyToClipboard() {
        val cm = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is qaType; copying before any result puts an empty string on the
        // clipboard.
        cm.setPrimaryClip(ClipData.newPlainText(qaType, _uiState.value.generatedText))
    }
}
