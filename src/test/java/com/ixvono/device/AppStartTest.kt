package com.ixvono.device

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signedOutOpensOnLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("登录 / 注册").assertIsDisplayed()
        }
    }

    @Test fun storedTokenOpensHomeWithItsEntries() {
        val app = ApplicationProvider.getApplicationContext<IxvonoApp>()
        runBlocking { app.prefsManager.setUserToken("stored-token") }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("首页").assertIsDisplayed()
            rule.onNodeWithText("AI 对话").assertIsDisplayed()
            rule.onNodeWithText("系统设置").assertExists()
        }
    }
}
