/*
 * Drives the AI conversation screen by keeping one immutable UiState in a StateFlow and replacing
 * it through update with copy on every change. Typed text and transcribed recordings both end in
 * sendTextAsUser, which streams the reply from AiService into streamingText and then appends it as
 * a finished message. chatHistory is the model-facing history, kept apart from the displayed
 * messages and trimmed to 40 entries. In init, collecting the BLE state triggers a device
 * activation on the first connection, and it runs at most once; that activation stores the Qwen
 * key that the send and transcribe paths read later.
 */
package com.ixvono.device.ui.pages.conversation

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.service.AiService
import com.ixvono.device.service.AsrService
import com.ixvono.device.service.AudioRecorder
import com.ixvono.device.service.ChatMessage
import com.ixvono.device.service.RealtimeSession
import com.ixvono.device.service.TtsService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ============================================================
// AI 对话 ViewModel
// 支持切换 AI 类型
// 录音按钮：点击录音 → 转写 → 自动发送给 AI
// ============================================================
class ConversationViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val TAG = "ConvVM"
    }

    /**
     * The cast throws if the Application is not IxvonoApp. The services below are lazy, so each is
     * built on first use and never if its feature is never touched.
     */
    private val appCtx = app as IxvonoApp
    private val aiService by lazy { AiService(appCtx.transcriptRepo) }
    private val asrService  by lazy { AsrService() }
    private val ttsService  by lazy { TtsService() }
    /**
     * Public so the UI can reach the recorder directly; the ViewModel itself only starts, stops
     * and cancels it.
     */
    val audioRecorder by lazy { AudioRecorder(appCtx) }
    private val realtimeSession by lazy { RealtimeSession() }

    // 当前会话内的 AI 类型（可由用户切换）
    private var aiType: AiService.Type = AiService.Type.QWEN

    // 本次会话的对话历史
    private val chatHistory = mutableListOf<ChatMessage>()

    /**
     * The coroutine streaming the current reply. The cancellation handler compares itself against
     * this field to tell a user stop from being replaced by a newer message.
     */
    private var activeJob: Job? = null
    private var realtimeJob: Job? = null
    /**
     * Set before the request is made, so a failed activation is not retried on later reconnects.
     */
    private var activationTried = false

    // ── 数据类 ────────────────────────────────────────────────
    enum class Role { USER, AI, SYSTEM }

    /**
     * Both id and timestamp come from the wall clock.
     */
    data class MessageUi(
        val id          : Long,
        val role        : Role,
        val text        : String,
        val timestamp   : Long   = System.currentTimeMillis()
    )

    enum class RecordState { IDLE, RECORDING, TRANSCRIBING }

    enum class RealtimeState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING, ERROR }

    /**
     * Every field has a default, so UiState() is a valid empty screen, and each change copies only
     * the fields it touches.
     */
    data class UiState(
        val messages          : List<MessageUi> = emptyList(),
        val inputText         : String          = "",
        val todayTranscriptCount: Int            = 0,
        val todayContextPreview: String          = "",
        val bleConnected      : Boolean          = false,
        val isLoading         : Boolean          = false,
        val streamingText     : String           = "",   // 流式回复中的打字机文本
        val error             : String?          = null,
        // 录音
        val recordState       : RecordState      = RecordState.IDLE,
        val ttsPlaying        : Boolean          = false,
        val transcribedText   : String           = "",   // 录音转写后的文字
        // 实时对话
        val realtimeActive      : Boolean        = false,
        val realtimeState       : RealtimeState  = RealtimeState.IDLE,
        val realtimeUserText    : String         = "",   // 最后识别的用户输入
        val realtimeAiText      : String         = "",   // 最后收到的 AI 回复
        // 会议模式
        val meetingActive     : Boolean          = false
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // ── 初始化 ────────────────────────────────────────────────
    init {
        /**
         * Runs once per ViewModel, so the counts shown do not refresh while the screen stays open.
         */
        loadTodaySummary()
        // 监听 BLE 连接状态
        viewModelScope.launch {
            // The collect runs for the life of viewModelScope. tryActivateDevice is called inline,
            // so the next BLE state is handled only after any activation request returns.
            appCtx.esp32Ble.state.collect { bleState ->
                val connected = bleState == BleManager.State.CONNECTED
                _uiState.update { it.copy(bleConnected = connected) }
                if (connected) tryActivateDevice()  // 连接后自动激活设备
            }
        }
    }

    private fun loadTodaySummary() {
        viewModelScope.launch {
            try {
                // Both repository calls share one try, so a failure in either leaves the count at
                // 0 and the preview at "".
                val count   = appCtx.transcriptRepo.countToday()
                val preview = appCtx.transcriptRepo.buildTodayContextString(500)
                _uiState.update { it.copy(todayTranscriptCount = count, todayContextPreview = preview) }
            } catch (_: Exception) { }
        }
    }

    // ── 输入管理 ──────────────────────────────────────────────
    fun onInputChanged(text: String) { _uiState.update { it.copy(inputText = text, error = null) } }

    // ── 发送文字消息 ──────────────────────────────────────────
    fun sendMessage() {
        val text = _uiState.value.inputText.trim()
        // Blocks typed sends while a reply streams. sendTextAsUser called directly, as after
        // transcription, skips this check and cancels the running reply instead.
        if (text.isBlank() || _uiState.value.isLoading) return
        sendTextAsUser(text)
    }

    /**
     * 追加用户消息并触发 AI 流式回复。
     */
    fun sendTextAsUser(text: String) {
        // 在 activeJob 中管理协程，新消息会取消上一个
        activeJob?.cancel()
        // The reply still streaming is kept here, before the new user message, because the
        // cancelled job's own branch runs only later, after streamingText has been reset.
        val partial = _uiState.value.streamingText.takeIf { it.isNotBlank() }
            ?.let { MessageUi(id = System.currentTimeMillis(), role = Role.AI, text = it) }
        // Added before the user message so the history order matches the displayed order: partial
        // reply first, then the new question.
        partial?.let { chatHistory.add(ChatMessage(role = "assistant", content = it.text)) }
        // 立即显示用户消息
        val userMsg = MessageUi(id = System.currentTimeMillis(), role = Role.USER, text = text)
        chatHistory.add(ChatMessage(role = "user", content = text))
        trimHistory()
        // streamingText is reset here, so the cancelled job's handler finds it empty and keeps
        // nothing twice.
        _uiState.update { it.copy(messages = it.messages + listOfNotNull(partial) + userMsg, inputText = "", isLoading = true, streamingText = "", error = null) }

        // The job is stored before its body can reach the identity check in the cancellation
        // handler.
        activeJob = viewModelScope.launch {
            try {
            // 拉取用户 Key（失败时为 null）
            val userKey = try { appCtx.deviceRepo.getQwenApiKey() } catch (_: Exception) { null }

            // 流式生成，每段实时追加到当前 AI 消息
            val fullReply = aiService.chatStream(
                chatHistory.toList(),
                aiType,
                { chunk ->
                    _uiState.update { it.copy(streamingText = it.streamingText + chunk) }
                },
                userKey
            )

            // The reply joins the history only after the stream completes, and a failed stream
            // adds nothing to it.
            chatHistory.add(ChatMessage(role = "assistant", content = fullReply))
            trimHistory()
            val aiMsg = MessageUi(id = System.currentTimeMillis(), role = Role.AI, text = fullReply)
            // Appending the message and clearing streamingText in one update keeps the text from
            // showing both as streaming and as a message.
            _uiState.update { it.copy(messages = it.messages + aiMsg, isLoading = false, streamingText = "") }
            } catch (e: CancellationException) {
                // A job replaced by a newer message leaves the state to it; sendTextAsUser has
                // already kept its partial text.
                if (activeJob != coroutineContext[Job]) throw e
                // 被取消时保留已有部分内容
                val partialText = _uiState.value.streamingText
                // This path is reached only when this job is still the active one, e.g. cancelled
                // by onCleared's scope cancel. It saves whatever had streamed so far.
                if (partialText.isNotBlank()) {
                    chatHistory.add(ChatMessage(role = "assistant", content = partialText))
                    _uiState.update {
                        it.copy(messages = it.messages + MessageUi(id = System.currentTimeMillis(), role = Role.AI, text = partialText),
                                isLoading = false, streamingText = "")
                    }
                } else {
                    _uiState.update { it.copy(isLoading = false, streamingText = "") }
                }
                // Rethrown so cancellation keeps propagating; the catch for Exception below would
                // otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // Any other failure drops the partial stream and shows at most 80 characters of
                // the message.
                _uiState.update { it.copy(isLoading = false, streamingText = "", error = "AI异常: ${e.message?.take(80)}") }
            }
        }
    }

    // ── 录音转写 ─────────────────────────────────────────────
    /**
     * 录音完毕回调。
     * wavFile 为 null 或过短时跳过转写，直接回到空闲状态。
     */
    fun onRecordingStopped(wavFile: File?) {
        // 44 bytes is the size of a canonical WAV header, so a file no longer than that holds no
        // audio samples.
        if (wavFile == null || !wavFile.exists() || wavFile.length() < 44) {
            // 录音文件无效（太短或录音失败），不卡 TRANSCRIBING 状态
            _uiState.update { it.copy(recordState = RecordState.IDLE) }
            return
        }
        // TRANSCRIBING is left on every path below, on success, empty text or error.
        _uiState.update { it.copy(recordState = RecordState.TRANSCRIBING) }
        viewModelScope.launch {
            try {
                val userKey = try { appCtx.deviceRepo.getQwenApiKey() } catch (_: Exception) { null }
                val text    = asrService.transcribe(wavFile, userKey ?: "YOUR_QWEN_API_KEY")
                if (text.isNotBlank()) {
                    _uiState.update { it.copy(recordState = RecordState.IDLE) }
                    // The state returns to IDLE before the send, so the record button is free
                    // while the AI answers.
                    sendTextAsUser(text)
                } else {
                    _uiState.update { it.copy(recordState = RecordState.IDLE, error = "转写结果为空") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(recordState = RecordState.IDLE, error = "转写失败: ${e.message?.take(80)}") }
            }
        }
    }

    // ── TTS 朗读 ─────────────────────────────────────────────
    fun speakLastReply() {
        val lastAi = _uiState.value.messages.lastOrNull { it.role == Role.AI } ?: return
        speakText(lastAi.text)
    }

    fun speakText(text: String) {
        // A second request while speaking is dropped, not queued. ttsPlaying is cleared only by
        // onDone, onError or stopTts.
        if (text.isBlank() || _uiState.value.ttsPlaying) return
        _uiState.update { it.copy(ttsPlaying = true) }
        ttsService.speak(
            text    = text,
            onDone  = { _uiState.update { it.copy(ttsPlaying = false) } },
            onError = { e -> _uiState.update { it.copy(ttsPlaying = false, error = "TTS: $e") } }
        )
    }

    fun stopTts() {
        ttsService.stop()
        _uiState.update { it.copy(ttsPlaying = false) }
    }

    // ── 实时对话 ─────────────────────────────────────────────
    fun startRealtime() {
        // 无操作
    }

    /**
     * Cancels the job, the session and any recording, then resets the realtime fields, whatever
     * state they were in.
     */
    fun stopRealtime() {
        realtimeJob?.cancel()
        realtimeSession.stop()
        audioRecorder.cancel()
        _uiState.update { it.copy(realtimeActive = false, realtimeState = RealtimeState.IDLE) }
    }

    fun toggleRealtime() {
        if (_uiState.value.realtimeActive) stopRealtime() else startRealtime()
    }

    // ── 会议模式 ─────────────────────────────────────────────
    fun toggleMeetingMode() {
        // Reads the current state once; BLE and meeting flags below come from this same moment.
        val app = getApplication<IxvonoApp>()
        val bleOk = _uiState.value.bleConnected
        if (_uiState.value.meetingActive) {
            // 退出会议模式 → 通知 ESP32 停止会议
            Log.i(TAG, "退出会议模式 → STOP_MEETING (BLE=$bleOk)")
            // meetingActive flips even when BLE is down, in which case no command reaches the
            // device.
            if (bleOk) app.esp32Ble.sendCommand(Esp32Action.STOP_MEETING)
            _uiState.update { it.copy(meetingActive = false) }
        } else {
            // 进入会议模式：若正在录音则先取消
            if (_uiState.value.recordState == RecordState.RECORDING) {
                // recordState is forced to IDLE in the update below, whatever the recording
                // coroutine does afterwards.
                audioRecorder.cancel()
            }
            Log.i(TAG, "进入会议模式 → START_MEETING (BLE=$bleOk)")
            // 通知 ESP32 开始会议
            if (bleOk) app.esp32Ble.sendCommand(Esp32Action.START_MEETING)
            _uiState.update { it.copy(meetingActive = true, recordState = RecordState.IDLE) }
        }
    }

    // ── 切换 AI 类型 ──────────────────────────────────────────
    fun setAiType(type: AiService.Type) {
        // The history and the displayed messages are cleared together, so the new model gets no
        // earlier context.
        aiType = type
        chatHistory.clear()   // 切换 AI 后清空历史，重新开始
        _uiState.update { it.copy(messages = emptyList()) }
    }

    /**
     * Keeps aiType and any running reply, unlike setAiType, which changes the model.
     */
    fun clearConversation() {
        chatHistory.clear()
        _uiState.update { it.copy(messages = emptyList(), error = null) }
    }

    fun dismissError() { _uiState.update { it.copy(error = null) } }

    // ── 文件/图片消息 ─────────────────────────────────────────
    /**
     * 处理用户从文件选择器选取的文件（图片或文档）。
     * 图片 → 转 base64 → 发给 AI 识图
     * 文档 → 发送固定的分析提示给 AI
     */
    fun onFilePicked(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                val cr       = context.contentResolver
                val mimeType = cr.getType(uri) ?: "image/*"
                // No readable stream ends the coroutine quietly, with no message and no error.
                val bytes    = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
                // NO_WRAP gives one line with no newlines; the string is built for both branches.
                val b64      = Base64.encodeToString(bytes, Base64.NO_WRAP)
                if (mimeType.startsWith("image/")) {
                    val userMsg = MessageUi(id = System.currentTimeMillis(), role = Role.USER, text = "[图片]")
                    _uiState.update { it.copy(messages = it.messages + userMsg, isLoading = true) }
                    // The image exchange goes through sendImageMessage and is not added to
                    // chatHistory.
                    val reply = aiService.sendImageMessage(b64, mimeType)
                    val aiMsg = MessageUi(id = System.currentTimeMillis(), role = Role.AI, text = reply)
                    _uiState.update { it.copy(messages = it.messages + aiMsg, isLoading = false) }
                } else {
                    val userMsg = MessageUi(id = System.currentTimeMillis(), role = Role.USER, text = "[文件: ${uri.lastPathSegment}]")
                    _uiState.update { it.copy(messages = it.messages + userMsg, isLoading = true) }
                    // The non-image path sends a one-message history with this fixed prompt and
                    // uses QWEN whatever aiType is; neither message enters chatHistory.
                    val textHistory = listOf(
                        ChatMessage("user", "请分析以下文件内容")
                    )
                    val reply = aiService.chat(textHistory, AiService.Type.QWEN)
                    val aiMsg = MessageUi(id = System.currentTimeMillis(), role = Role.AI, text = reply)
                    _uiState.update { it.copy(messages = it.messages + aiMsg, isLoading = false) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "文件处理失败: ${e.message?.take(60)}") }
            }
        }
    }

    // ── 历史裁剪 ──────────────────────────────────────────────
    /** 对话历史上限：40 条 */
    private fun trimHistory() {
        // Removes the oldest entries first. sendTextAsUser can add two entries before trimming, so
        // with 39 entries plus a partial and a question the loop removes one, leaving 40.
        while (chatHistory.size > 40) chatHistory.removeAt(0)
    }

    // ── 设备激活（连接 BLE 后自动调用一次） ──────────────────
    private suspend fun tryActivateDevice() {
        if (activationTried) return
        // Marked before the network call, so overlapping BLE states cannot start a second
        // activation.
        activationTried = true
        try {
            val r = appCtx.backendApi.activateDevice()
            // The key is saved only on code 0 with a non-null key; r.data is smart-cast non-null
            // inside this block.
            if (r.code == 0 && r.data?.apiKey != null) {
                appCtx.deviceRepo.setQwenApiKey(r.data.apiKey)
                Log.i(TAG, "Device activated, API key assigned: ${r.data.keyAssigned}")
            }
        } catch (_: Exception) { /* 激活失败不阻塞正常使用 */ }
    }

    /**
     * 点击麦克风：切换录音状态
     * - 录音中 → 取消录音
     * - 其他 → 立即显示录音状态，开始录音
     */
    fun toggleRecording() {
        // Pressing while recording cancels without transcribing; the launched coroutine below
        // handles whatever stop returns.
        if (_uiState.value.recordState == RecordState.RECORDING) {
            audioRecorder.cancel()
            _uiState.update { it.copy(recordState = RecordState.IDLE) }
        } else {
            // 立即更新 UI，再异步启动麦克风
            _uiState.update { it.copy(recordState = RecordState.RECORDING) }
            // The UI shows RECORDING before the microphone actually opens.
            viewModelScope.launch {
                try {
                    // start and stop run in order inside this coroutine, with a silence threshold
                    // of 3000 ms and an empty onSilence callback.
                    audioRecorder.start(
                        onSilence = { },
                        silenceThresholdMs = 3000L
                    )
                    // 等待 stop() 返回文件后传给 onRecordingStopped
                    val file = audioRecorder.stop()
                    // The same 44-byte check as in onRecordingStopped, so a file with only a
                    // header goes straight back to IDLE.
                    if (file != null && file.exists() && file.length() >= 44) {
                        onRecordingStopped(file)
                    } else {
                        _uiState.update { it.copy(recordState = RecordState.IDLE) }
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(recordState = RecordState.IDLE, error = "录音异常: ${e.message?.take(60)}") }
                }
            }
        }
    }

    /**
     * Stops playback, recording and the realtime session. viewModelScope then cancels the
     * collection and any running reply jobs.
     */
    override fun onCleared() {
        super.onCleared()
        ttsService.stop()
        audioRecorder.cancel()
        realtimeSession.stop()
    }
}
