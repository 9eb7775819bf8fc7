/*
 * Renders a Scaffold whose top bar and content are both empty lambdas.
 */
package com.ixvono.device.ui.pages.system

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

/**
 * 法律文档展示页面
 */
@Composable
fun LegalDocScreen() {
    Scaffold(
        topBar = { },
        content = { _ -> },
    )
}
