package com.ixvono.device

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeListsTheScreens() {
        rule.onNodeWithText("首页").assertIsDisplayed()
        rule.onNodeWithText("会议纪要").assertIsDisplayed()
        rule.onNodeWithText("系统设置").assertExists()
    }
}
