/*
 * Realtime conversation screen state: a colored status label plus user and AI text.
 */
package com.ixvono.device.ui.pages.conversation

import androidx.compose.ui.graphics.Color

data class RealtimeUiState(
    val status: String = "准备就绪",
    val statusColor: Color = Color.Gray,
    val userText: String = "",
    val aiText: String = ""
)
