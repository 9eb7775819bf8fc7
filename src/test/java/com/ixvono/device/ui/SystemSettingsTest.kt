/*
 * Drives the system settings screen end to end under Robolectric. It seeds the device repository
 * with known values and changes the gain slider, the noise switch and the AI service through the
 * UI. After saving, it checks the stored values and then checks that a reopened screen shows them.
 * It then opens the legal page and the log card.
 */
package com.ixvono.device.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.await
import com.ixvono.device.tap
import com.ixvono.device.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22: AI service, volume gain and noise reduction saved and read back; legal page; log card. */
@RunWith(RobolectricTestRunner::class)
class SystemSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun settingsAreSavedAndReadBackAndTheOtherCardsWork() {
        val repo = TestSupport.app.deviceRepo
        // Starting values: a gain of 1.0f shows as "100%" and the switch starts off, so the later
        // click turns it on.
        runBlocking { repo.setAiService("deepseek"); repo.setVolumeGain(1.0f); repo.setNoiseReduction(false) }
        TestSupport.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            val back = { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            rule.tap("系统设置")
            rule.waitForText("100%")
            // onNode needs exactly one match, so the screen must have a single slider; 1.5f should
            // later read back as "150%".
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
            // Flips noise reduction from the seeded false to true; this too needs the only
            // toggleable node.
            rule.onNode(isToggleable()).performClick()
            rule.tap("qwen")
            rule.tap("保存设置")
            rule.await(5_000) {
                // Checks the repository itself, all three values in one condition, so the test
                // goes on only once every setting is stored.
                runBlocking { repo.getAiService() == "qwen" && repo.getVolumeGain() == 1.5f && repo.getNoiseReduction() }
            }

            // Reopening makes the screen load from storage again, so "150%" and the on switch
            // prove the read-back, not leftover edit state.
            back(); rule.tap("系统设置")
            rule.waitForText("150%")
            rule.onNode(isToggleable()).assertIsOn()

            rule.tap("法律条款")
            // The legal page counts as open once the save button has left the tree.
            rule.await(5_000) { rule.onAllNodesWithText("保存设置").fetchSemanticsNodes().isEmpty() }

            back()
            rule.tap("查看日志")
            rule.waitForText("onCreate 完成", substring = true)
        }
    }
}
