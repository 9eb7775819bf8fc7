package com.ixvono.device.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.await
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.tap
import com.ixvono.device.waitForText
import com.ixvono.stubs.DashScopeStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: minutes, to-dos and review from today's transcript, each saved as a note and copied. */
@RunWith(RobolectricTestRunner::class)
class ToolsJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ai = DashScopeStub()

    /**
     * The app's AI base URL comes from this property; it is set from the bound port before any
     * activity launches.
     */
    @Before fun start() { System.setProperty("ixvono.dashscope", "http://127.0.0.1:${ai.start()}") }

    /**
     * This second stop after the one inside the test does nothing, because stop() clears its
     * server reference.
     */
    @After fun stop() = ai.stop()

    @Test fun eachToolGeneratesFromTodaysTranscriptSavesAndCopies() {
        val app = TestSupport.app
        // Seconds since the epoch, so the seeded row's recordedAt falls on today.
        val now = System.currentTimeMillis() / 1000
        runBlocking {
            app.database.transcriptDao()
                .insertOrIgnore(TranscriptEntity(fileName = "rec_d.wav", recordedAt = now, text = "周五交付原型，张三负责测试", createdAt = now))
        }
        TestSupport.signIn()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            for ((title, type) in listOf("会议纪要" to "minutes", "待办事项" to "todo", "复盘总结" to "review")) {
                rule.tap(title)
                rule.tap("生成$title")
                // Matches from the closing bracket of the line's time tag, because the time itself
                // depends on when the test runs.
                rule.waitForText("] 周五交付原型，张三负责测试", substring = true)
                rule.tap("保存笔记")
                val notes = { runBlocking { app.database.noteDao().listByType(type, 5) } }
                rule.await { notes().isNotEmpty() }
                // single() fails if saving stored more than one note of this type.
                val note = notes().single().content!!
                assertTrue(note, title in note && "（今日转写 1 条，对话 1 条）" in note)
                rule.tap("复制")
                assertEquals(note, clipboard.primaryClip!!.getItemAt(0).text.toString())
                // Returns to the tool list before the next tool.
                sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            }
            ai.stop() // the AI service can no longer be reached
            rule.tap("会议纪要")
            rule.tap("生成会议纪要")
            // The tool reports the failed call with this prefix instead of a result.
            rule.waitForText("生成失败: ", substring = true)
        }
    }
}
