package com.ixvono.device.service

/**
 * 实时语音对话会话。实时对话尚未开放（ConversationViewModel.startRealtime 不建立会话），
 * 调用方只在退出时 [stop]。
 */
class RealtimeSession {
    /** 结束会话；没有建立中的会话时无事可做。 */
    fun stop() {}
}
